package app.window;

/** The component that reports window layouts to an ActivityWindowTracker. */
public interface LayoutComponent {
}
