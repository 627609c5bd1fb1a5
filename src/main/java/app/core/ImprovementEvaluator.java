package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.camera.ActionDispatcher;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.DistinctSequence;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import app.pipeline.StepFunction;
import app.sorting.SelectorComparator;
import app.update.CheckResult;
import app.update.Decision;
import app.update.DispatchFunction2;
import app.update.RecentEntryFilter;
import app.update.Round;
import app.update.SwitchReason;

public abstract class ImprovementEvaluator {

    /**
     * Looks at the two latest rounds and picks another eligible link when the active one failed every check
     * in both rounds, or when a candidate was clearly faster than the active link in both rounds.
     */
    public static Decision detect(Set eligible, String activeLinkId, ArrayDeque rounds, long recencyWindowMs) {
        Intrinsics.checkNotNullParameter(eligible, "eligible");
        // Returns null at once when the active link is not eligible.
        Set set = CollectionsKt.toSet(eligible);
        if (!set.contains(activeLinkId)) {
            return null;
        }
        FilteringSequence recent = new FilteringSequence(CollectionsKt.asSequence(rounds), true, new RecentEntryFilter(recencyWindowMs));
        Sequence mapped = SequencesKt.sortedWith(recent, new StepFunction(3));
        List latestRounds = SequencesKt.toList(SequencesKt.take(new DistinctSequence(mapped, new ActionDispatcher(2)), 2));
        // Exactly two rounds within recencyWindowMs are required; with fewer there is no decision.
        if (latestRounds.size() != 2) {
            return null;
        }
        LinkedHashMap linkedHashMap = ((Round)latestRounds.get(0)).checks;
        LinkedHashMap linkedHashMap2 = ((Round)latestRounds.get(1)).checks;
        CheckResult checkResult = (CheckResult)linkedHashMap.get(activeLinkId);
        // The active link needs a result in both rounds, otherwise nothing is compared.
        if (checkResult == null) {
            return null;
        }
        CheckResult checkResult2 = (CheckResult)linkedHashMap2.get(activeLinkId);
        if (checkResult2 == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        // Candidates come from the first round only. Each needs a result there with more than half
        // of its attempts successful.
        for (Object obj : set) {
            String str = (String)obj;
            if (!Intrinsics.areEqual(str, activeLinkId)) {
                CheckResult checkResult3 = (CheckResult)linkedHashMap.get(str);
                if (checkResult3 != null && isSignificant(checkResult3)) {
                    arrayList.add(obj);
                }
            }
        }
        List candidates = CollectionsKt.sortedWith(arrayList, new SelectorComparator(1, new DispatchFunction2(0, linkedHashMap)));
        // The active link was checked in both rounds and never succeeded.
        if (checkResult.attempts > 0 && checkResult.successes >= 0 && checkResult.successes <= checkResult.attempts && checkResult.successes == 0
                && checkResult2.attempts > 0 && checkResult2.successes >= 0 && checkResult2.successes <= checkResult2.attempts && checkResult2.successes == 0) {
            String str2 = (String) CollectionsKt.firstOrNull(candidates);
            // A confirmed failure with no qualifying candidate still yields null.
            if (str2 != null) {
                return new Decision(str2, SwitchReason.CONFIRMED_FAILURE);
            }
            return null;
        }
        String improved = null;
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String next = (String) it.next();
            CheckResult latest = (CheckResult) linkedHashMap2.get(next);
            // A candidate must beat the active link in both rounds. The first such one in sorted
            // order wins.
            if (latest != null && isImproved(checkResult, (CheckResult) MapsKt.getValue(linkedHashMap, next)) && isImproved(checkResult2, latest)) {
                improved = next;
                break;
            }
        }
        if (improved != null) {
            return new Decision(improved, SwitchReason.SUSTAINED_IMPROVEMENT);
        }
        return null;
    }

    /** More than half of the attempts succeeded. */
    public static boolean isSignificant(CheckResult checkResult) {
        int i = checkResult.attempts;
        if (i > 0) {
            int i2 = checkResult.successes;
            // Counts outside 0..attempts are rejected. For example, 3 of 5 gives 6 > 5, which is
            // true, while 2 of 4 gives 4 > 4, which is false.
            if (i2 >= 0 && i2 <= i && (long) i2 * 2 > i) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the candidate succeeds at least as often as the current link and is at least 150 ms and
     * 30% faster.
     */
    public static boolean isImproved(CheckResult checkResult, CheckResult checkResult2) {
        Integer latencyMs = checkResult.latencyMs;
        // A negative latency is treated as missing, and missing latency never counts as improved.
        if (latencyMs == null || latencyMs < 0) {
            latencyMs = null;
        }
        if (latencyMs == null) {
            return false;
        }
        int iIntValue = latencyMs;
        Integer latencyMs2 = checkResult2.latencyMs;
        if (latencyMs2 == null || latencyMs2 < 0) {
            latencyMs2 = null;
        }
        if (latencyMs2 == null) {
            return false;
        }
        int iIntValue2 = latencyMs2;
        // The first argument is the current link and the second the candidate. The products
        // compare success rates without division. For example, 400 ms against 250 ms is a 150 ms
        // gain, and 15000 ≥ 12000 counts. 1000 ms against 800 ms gains 200 ms, but 20000 < 30000
        // fails.
        return isSignificant(checkResult) && isSignificant(checkResult2) && ((long) checkResult2.successes * checkResult.attempts >= (long) checkResult.successes * checkResult2.attempts) && ((long) iIntValue - iIntValue2 >= 150 && (((long) iIntValue - iIntValue2) * 100) >= ((long) iIntValue * 30));
    }
}
