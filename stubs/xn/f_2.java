// Stand-in for the camera library's facing (outside code).
package xn;

public enum f_2 {
    BACK, FRONT
}
