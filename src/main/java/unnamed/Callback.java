package unnamed;

public interface Callback {
    /**
     * Arguments are a position x, y and a size w, h.
     */
    public abstract boolean contains(int x, int y, int w, int h);
}
