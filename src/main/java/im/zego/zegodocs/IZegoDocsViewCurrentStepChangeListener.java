package im.zego.zegodocs;

/**
 * Current step change listener
 */
public interface IZegoDocsViewCurrentStepChangeListener {
    /**
     * Called when the current step changes
     */
    void onChanged();

    /**
     * Called when the step changes by a click
     */
    void onStepChangeForClick();
}
