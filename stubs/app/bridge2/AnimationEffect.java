// Stand-in for androidx.fragment's internal DefaultSpecialEffectsController.AnimationEffect.
package app.bridge2;

public final class AnimationEffect {
    public static final class AnimationInfo {
        public final Object operation;

        public AnimationInfo(Object operation) {
            this.operation = operation;
        }
    }

    public final AnimationInfo animationInfo;

    public AnimationEffect(AnimationInfo animationInfo) {
        this.animationInfo = animationInfo;
    }
}
