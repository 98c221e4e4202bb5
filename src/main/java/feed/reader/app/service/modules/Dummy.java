/*
 * An empty public class with no fields or methods.
 */
package feed.reader.app.service.modules;

public class Dummy {
}
