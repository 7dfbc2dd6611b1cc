/*
 * An empty class with no fields or methods.
 */
package app.studente.android.util;

public class AsyncRequestID {
}
