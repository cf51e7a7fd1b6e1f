import java.io.InputStream;

public final class ResourceStreamLoader {

    private static InputStream is;
    public int available;

    /**
     * Opens a resource stream and records its available byte count.
     */
    public final InputStream openStream(final String name) {
        try {
            is = getClass().getResourceAsStream(name);
            available = is.available();
        } catch (Exception e) { // an absent resource gives a null stream
            System.out.println("is3 " + e.getMessage());
            available = 0;
        }
        return is;
    }

}
