// Stand-in for the camera library's flash setting (outside code).
package xn;

public enum g_2 {
    OFF, ON, AUTO, TORCH
}
