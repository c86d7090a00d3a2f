// Stand-in for the camera library's aspect ratio (outside code): a name for size selectors.
package qo;

public class a_2 {
    private a_2() {
    }

    public static a_2 z(int x, int y) {
        return new a_2();
    }
}
