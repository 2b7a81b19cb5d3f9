/**
 * Callback that receives an integer event type together with the GameObject it concerns.
 */
public interface Listener {
    void dispatch(int eventType, GameObject src);
}
