/*
 * Holds a date interval with an optional reference date, printed as the half-open form [from - to
 * [. equals compares from, to and reference, and two null references count as equal. hashCode uses
 * only from, which stays consistent because equal spans share from.
 */
package com.ixvovia.common.util;

import java.util.Date;

public final class DateSpan {
    public final Date from;
    public final Date to;
    public final Date reference;

    public DateSpan(final Date from, final Date to, final Date reference) {
        this.from = from;
        this.to = to;
        this.reference = reference;
    }

    public DateSpan(final Date from, final Date to) {
        this(from, to, null);
    }

    public String toString() {
        if (this.reference == null) {
            return "[ " + this.from + " - " + this.to + " [";
        } else {
            return "[ " + this.from + " - " + this.to + " [ / " + this.reference;
        }
    }

    /**
     * from must be non-null for hashCode and equals to work; the same holds for to in equals.
     */
    public int hashCode() {
        return this.from.hashCode();
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!(o instanceof DateSpan)) {
            return false;
        } else {
            final DateSpan s = (DateSpan) o;
            // The references match only when both are null or both are set and equal.
            if (this.reference == null) {
                if (s.reference != null) {
                    return false;
                }
            } else if (s.reference == null) {
                return false;
            } else if (!s.reference.equals(this.reference)) {
                return false;
            }
            return s.from.equals(this.from) && s.to.equals(this.to);
        }
    }
}
