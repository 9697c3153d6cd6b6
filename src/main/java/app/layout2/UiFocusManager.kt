/*
 * Another name for FocusNavigator; both names resolve to the same type.
 */
package app.layout2

typealias UiFocusManager = FocusNavigator
