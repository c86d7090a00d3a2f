// Stand-in for Huawei's task success listener (outside code).
package cc;

public interface d_2<T> {
    void b(T result);
}
