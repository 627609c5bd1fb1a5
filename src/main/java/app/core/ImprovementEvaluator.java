/*
 * Decides whether to move traffic off the active link, using per-link check results from recent
 * rounds. detect keeps the rounds that pass the recency filter, then sorts and de-duplicates them
 * and takes the first two. It requires results for the active link in both rounds. Candidates are
 * the other eligible links whose first-round result isSignificant. A total failure of the active
 * link picks the first candidate outright; otherwise a candidate must pass isImproved against the
 * active link in both rounds.
 */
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
        // With no eligible set containing the active link, there is nothing to compare against, so
        // detect returns null.
        Set set = CollectionsKt.toSet(eligible);
        if (!set.contains(activeLinkId)) {
            return null;
        }
        // FilteringSequence with true keeps only the rounds that RecentEntryFilter, built from
        // recencyWindowMs, accepts.
        FilteringSequence recent = new FilteringSequence(CollectionsKt.asSequence(rounds), true, new RecentEntryFilter(recencyWindowMs));
        Sequence mapped = SequencesKt.sortedWith(recent, new StepFunction(3));
        // Rounds that give the same key under ActionDispatcher(2) count once, and take(2) stops
        // after two.
        List latestRounds = SequencesKt.toList(SequencesKt.take(new DistinctSequence(mapped, new ActionDispatcher(2)), 2));
        // Fewer than two distinct rounds in the window, for example a single recent round, means
        // no decision.
        if (latestRounds.size() != 2) {
            return null;
        }
        LinkedHashMap firstChecks = ((Round)latestRounds.get(0)).checks;
        LinkedHashMap secondChecks = ((Round)latestRounds.get(1)).checks;
        CheckResult activeFirst = (CheckResult)firstChecks.get(activeLinkId);
        if (activeFirst == null) {
            return null;
        }
        CheckResult activeSecond = (CheckResult)secondChecks.get(activeLinkId);
        if (activeSecond == null) {
            return null;
        }
        // Only the first round decides who qualifies. Second-round quality enters later, and only
        // through isImproved.
        ArrayList qualified = new ArrayList();
        for (Object obj : set) {
            String linkId = (String)obj;
            if (!Intrinsics.areEqual(linkId, activeLinkId)) {
                CheckResult candidateResult = (CheckResult)firstChecks.get(linkId);
                if (candidateResult != null && isSignificant(candidateResult)) {
                    qualified.add(obj);
                }
            }
        }
        // SelectorComparator orders candidates using values drawn from firstChecks, and both
        // decisions below favour the head of this list.
        List candidates = CollectionsKt.sortedWith(qualified, new SelectorComparator(1, new DispatchFunction2(0, firstChecks)));
        // The active link was checked in both rounds and never succeeded.
        if (activeFirst.attempts > 0 && activeFirst.successes >= 0 && activeFirst.successes <= activeFirst.attempts && activeFirst.successes == 0
                && activeSecond.attempts > 0 && activeSecond.successes >= 0 && activeSecond.successes <= activeSecond.attempts && activeSecond.successes == 0) {
            // A confirmed failure never falls through to the speed comparison: with no qualified
            // candidate the result is null.
            String best = (String) CollectionsKt.firstOrNull(candidates);
            if (best != null) {
                return new Decision(best, SwitchReason.CONFIRMED_FAILURE);
            }
            return null;
        }
        String improved = null;
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String next = (String) it.next();
            CheckResult latest = (CheckResult) secondChecks.get(next);
            // getValue cannot miss here, because every candidate had a non-null first-round
            // result. The first candidate in sorted order that beats the active link in both
            // rounds wins, even if a later one is faster.
            if (latest != null && isImproved(activeFirst, (CheckResult) MapsKt.getValue(firstChecks, next)) && isImproved(activeSecond, latest)) {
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
        int attempts = checkResult.attempts;
        if (attempts > 0) {
            int successes = checkResult.successes;
            // Counts outside 0..attempts are treated as invalid, and the long product avoids int
            // overflow. Example: 3 of 5 gives 6 > 5, which is true; 2 of 4 gives 4 > 4, which is
            // false.
            if (successes >= 0 && successes <= attempts && (long) successes * 2 > attempts) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the candidate succeeds at least as often as the current link and is at least 150 ms and
     * 30% faster.
     */
    public static boolean isImproved(CheckResult current, CheckResult candidate) {
        Integer currentMs = current.latencyMs;
        // A negative latency is treated like a missing one, and either makes the comparison false.
        if (currentMs == null || currentMs < 0) {
            currentMs = null;
        }
        if (currentMs == null) {
            return false;
        }
        int currentLatency = currentMs;
        Integer candidateMs = candidate.latencyMs;
        if (candidateMs == null || candidateMs < 0) {
            candidateMs = null;
        }
        if (candidateMs == null) {
            return false;
        }
        int candidateLatency = candidateMs;
        // The success-rate test cross-multiplies, so candidate.successes/candidate.attempts >=
        // current.successes/current.attempts is checked without division. Example: 600 ms against
        // 400 ms is a 200 ms drop, which is at least 150, and 200*100 = 20000 >= 600*30 = 18000,
        // so the candidate counts as improved. 1000 ms against 800 ms fails, because 20000 <
        // 30000.
        return isSignificant(current) && isSignificant(candidate) && ((long) candidate.successes * current.attempts >= (long) current.successes * candidate.attempts) && ((long) currentLatency - candidateLatency >= 150 && (((long) currentLatency - candidateLatency) * 100) >= ((long) currentLatency * 30));
    }
}
