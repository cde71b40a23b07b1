// Stand-in for Realm Java's io.realm.RealmQuery: conditions on field values (dotted paths follow
// links), groups joined with or(), sort and distinct, evaluated over the store or over earlier results.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final RealmResults<E> base;
    // Each group is an or of ands; the innermost open group is first.
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;
    private String distinctField;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.base = base;
        beginGroup();
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(p);
        return this;
    }

    private RealmQuery<E> on(String field, Predicate<Object> test) {
        return add(o -> RealmStore.values(o, field).stream().anyMatch(test));
    }

    private static Predicate<Object> any(List<List<Predicate<Object>>> group) {
        return o -> group.stream().anyMatch(and -> and.stream().allMatch(p -> p.test(o)));
    }

    /**
     * Lower-cases every character by the default locale, while Realm's case-insensitive matching
     * covers only Latin character ranges.
     */
    private static String fold(Object s, Case c) {
        return c == Case.INSENSITIVE ? s.toString().toLowerCase() : s.toString();
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return on(field, x -> x == null || value == null ? x == value : fold(x, casing).equals(fold(value, casing)));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return on(field, x -> RealmStore.same(x, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return on(field, x -> RealmStore.same(x, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return on(field, x -> Objects.equals(x, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return on(field, x -> !Objects.equals(x, value));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return on(field, x -> !RealmStore.same(x, value));
    }

    public RealmQuery<E> notEqualTo(String field, Long value) {
        return on(field, x -> !RealmStore.same(x, value));
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return on(field, x -> !Objects.equals(x, value));
    }

    /**
     * An empty array is accepted here and then matches nothing, whereas Realm throws
     * IllegalArgumentException when no values are given.
     */
    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        return on(field, list::contains);
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return on(field, x -> x != null && fold(x, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return on(field, x -> x != null && fold(x, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return on(field, x -> x != null && RealmStore.compare(x, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return on(field, x -> x != null && RealmStore.compare(x, value) >= 0);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return on(field, x -> x != null && RealmStore.compare(x, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, long value) {
        return on(field, x -> x != null && RealmStore.compare(x, value) <= 0);
    }

    public RealmQuery<E> isNull(String field) {
        return on(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return on(field, Objects::nonNull);
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("endGroup() without a beginGroup()");
        return add(any(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort sortOrder) {
        Comparator<Object> c = (a, b) -> RealmStore.compare(RealmStore.first(a, field), RealmStore.first(b, field));
        if (sortOrder == Sort.DESCENDING) c = c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    public RealmQuery<E> sort(String[] fields, Sort[] sortOrders) {
        for (int i = 0; i < fields.length; i++) sort(fields[i], sortOrders[i]);
        return this;
    }

    public RealmQuery<E> distinct(String field) {
        distinctField = field;
        return this;
    }

    private Supplier<List<E>> plan() {
        Predicate<Object> p = any(groups.getLast());
        Comparator<Object> c = order;
        String d = distinctField;
        return () -> {
            List<E> out = new ArrayList<>();
            for (E o : base != null ? new ArrayList<>(base) : realm.store.<E>all(clazz)) if (p.test(o)) out.add(o);
            if (c != null) out.sort(c);
            if (d != null) {
                Set<Object> seen = new HashSet<>();
                out.removeIf(o -> !seen.add(RealmStore.first(o, d)));
            }
            return out;
        };
    }

    public long count() {
        return plan().get().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, plan(), false);
    }

    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(realm, clazz, plan(), true);
    }

    public E findFirst() {
        List<E> all = plan().get();
        return all.isEmpty() ? null : all.get(0);
    }
}
