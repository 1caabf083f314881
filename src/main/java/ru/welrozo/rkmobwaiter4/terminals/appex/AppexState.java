/*
 * Declares an empty public class with no fields or methods.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex;

public class AppexState {
}
