package app.model;

import app.common.DateUtil;
import app.store.AppStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The time spans a subscription ran in; issues published within them are the subscriber's.
 */
public class SubscriptionPeriods {

    /** One span, in milliseconds since the epoch. */
    public static class Period {
        private final long start;
        private final long end;

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }
    }

    private final List<Period> periods = new ArrayList<>();

    public void add(Period period) {
        periods.add(period);
    }

    public List<Period> getPeriods() {
        return periods;
    }

    /** Whether an issue of the catalog was published within one of the spans. */
    public boolean contains(String issueId) {
        Issue issue = AppStore.getInstance().getIssue(issueId);
        if (issue == null) {
            return false;
        }
        long published = DateUtil.parseToMillis(issue.getPublishDate());
        for (Period period : periods) {
            if (period.start <= published && published <= period.end) {
                return true;
            }
        }
        return false;
    }
}
