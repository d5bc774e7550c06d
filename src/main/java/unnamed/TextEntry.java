package unnamed;

/**
 * A tip from text.bin.
 */
public final class TextEntry {

    public String text;
}
