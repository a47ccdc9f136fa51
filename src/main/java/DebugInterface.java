public interface DebugInterface {
    void debug(String d, int level);
}
