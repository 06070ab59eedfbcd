/*
 * Declares an empty final class in this package, with no members or behavior.
 */
package tv.albelix.app.auto;

public final class AutoMediaService$$ExternalSyntheticBackport0 {}
