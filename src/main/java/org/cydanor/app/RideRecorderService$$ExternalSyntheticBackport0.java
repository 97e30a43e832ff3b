/*
 * Declares an empty final class with no fields or methods.
 */
package org.cydanor.app;

public final class RideRecorderService$$ExternalSyntheticBackport0 {
}
