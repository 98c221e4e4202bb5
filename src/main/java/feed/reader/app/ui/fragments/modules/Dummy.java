/*
 * Declares an empty class with no fields or methods.
 */
package feed.reader.app.ui.fragments.modules;

public class Dummy {
}
