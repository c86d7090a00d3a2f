// Stand-in for the Google Play services task success listener (outside code).
package tasks;

public interface SuccessListener<T> {
    void b(T result);
}
