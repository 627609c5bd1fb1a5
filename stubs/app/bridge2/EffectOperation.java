// Stand-in for androidx.fragment's internal SpecialEffectsController.Operation (completeEffect).
package app.bridge2;

public interface EffectOperation {
    void completeEffect(Object effect);
}
