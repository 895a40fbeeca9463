package krux.pixel;

/**
 * Mutable holder with identity equality; KruxLogger expects a numeric status in first.
 */
public class Pair2<U, V> {
    public U first;
    public V second;
    public Pair2(U first, V second){
        this.first=first;
        this.second=second;
    }
}
