/*
 * Another name for Control; code that uses either name refers to one type.
 */
package app.layout2

typealias RsControl = Control
