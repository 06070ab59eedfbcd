/*
 * Declares an empty public final class with no members.
 */
package tv.albelix.app.model;

public final class ProgramTheme$$ExternalSyntheticBackport0 {}
