/*
 * Another name for Pressable; both names refer to one interface.
 */
package app.layout2

typealias IPressable = Pressable
