/*
 * Mutable two-value holder; KruxLogger reads an HTTP status code string from first.
 */
package krux.pixel;

public class Pair<U, V> {
    public U first;
    public V second;
    public Pair(U first, V second){
        this.first=first;
        this.second=second;
    }
}
