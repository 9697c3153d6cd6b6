package util;

/**
 * Searches over lists with small callback objects: each callback gets the item under test in its
 * item field before it is asked.
 */
public final class ListenerUtils {
    private ListenerUtils() {
    }

    /** Answers matches() for the item in its item field. */
    public abstract static class Matcher {
        public Object item;

        protected abstract boolean matches();
    }

    public abstract static class Condition extends Matcher {
    }

    public abstract static class ItemMatcher extends Matcher {
    }

    /** Answers test() for the item in its item field. */
    public abstract static class Filter {
        public Object item;

        protected abstract boolean test();
    }

    /** Runs for each item; the item is read through item(). */
    public abstract static class ItemTask {
        private Object item;

        public Object item() {
            return item;
        }

        public abstract void run();
    }

    /** Index of the first matching item, -1 when none matches. */
    public static int indexOf(Iterable<?> items, Matcher matcher) {
        int index = 0;
        for (Object item : items) {
            matcher.item = item;
            if (matcher.matches()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** The first matching item, null when none matches. */
    public static Object findFirst(Iterable<?> items, Matcher matcher) {
        for (Object item : items) {
            matcher.item = item;
            if (matcher.matches()) {
                return item;
            }
        }
        return null;
    }

    public static Object findFirst(Iterable<?> items, Filter filter) {
        for (Object item : items) {
            filter.item = item;
            if (filter.test()) {
                return item;
            }
        }
        return null;
    }

    public static Object find(Iterable<?> items, Matcher matcher) {
        return findFirst(items, matcher);
    }

    public static void applyToAll(Iterable<?> items, ItemTask task) {
        for (Object item : items) {
            task.item = item;
            task.run();
        }
    }
}
