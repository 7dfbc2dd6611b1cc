// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Filters and orders over one collection. Queries are immutable: where and orderBy return new
 * ones.
 *
 * As in Firestore, a filter or order on a field excludes the documents that lack the field, values
 * of different types never match (numbers match across Long and Double), and ties are broken by
 * document id. Without an orderBy, a range filter orders by its field.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final int EQUAL = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int LESS = 2;

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.<Filter>emptyList(), Collections.<Order>emptyList());
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        return where(field, EQUAL, value);
    }

    /**
     * With FieldPath.documentId(), the value is a document id (or a DocumentReference).
     */
    @NonNull
    public Query whereEqualTo(@NonNull FieldPath fieldPath, Object value) {
        if (FieldPath.DOCUMENT_ID.equals(fieldPath.path) && value instanceof String) {
            value = new DocumentReference(firestore, collectionPath + "/" + value);
        }
        return where(fieldPath.path, EQUAL, value);
    }

    @NonNull
    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, GREATER_OR_EQUAL, value);
    }

    @NonNull
    public Query whereLessThan(@NonNull String field, @NonNull Object value) {
        return where(field, LESS, value);
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction == Direction.DESCENDING));
        return new Query(firestore, collectionPath, filters, newOrders);
    }

    /**
     * The result as stored now.
     */
    @NonNull
    public Task<QuerySnapshot> get() {
        // Unlike the real client, whose get() reads the server and completes its task later, the
        // query runs at once and the task returned is already complete.
        List<QueryDocumentSnapshot> documents = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        return Tasks.forResult(new QuerySnapshot(this, documents, changes, false));
    }

    /**
     * Every source reads the same store, so this is get().
     */
    @NonNull
    public Task<QuerySnapshot> get(@NonNull Source source) {
        return get();
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.QueryRegistration(this, listener));
    }

    private Query where(String field, int operator, Object value) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(new Filter(field, operator, Values.normalise(value, null)));
        return new Query(firestore, collectionPath, newFilters, orders);
    }

    /**
     * The matching documents of the collection, in query order.
     */
    List<QueryDocumentSnapshot> run() {
        final List<Order> effectiveOrders = new ArrayList<>(orders);
        if (effectiveOrders.isEmpty()) {
            for (Filter filter : filters) {
                if (filter.operator != EQUAL) {
                    effectiveOrders.add(new Order(filter.field, false));
                    break;
                }
            }
        }

        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot document : firestore.documents(collectionPath)) {
            if (matches(document, effectiveOrders)) {
                result.add(document);
            }
        }

        final boolean lastDescending = !effectiveOrders.isEmpty()
                && effectiveOrders.get(effectiveOrders.size() - 1).descending;
        Collections.sort(result, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                for (Order order : effectiveOrders) {
                    int result = compareValues(fieldValue(a, order.field), fieldValue(b, order.field));
                    if (result != 0) {
                        return order.descending ? -result : result;
                    }
                }
                int result = a.getId().compareTo(b.getId());
                return lastDescending ? -result : result;
            }
        });
        return result;
    }

    private boolean matches(QueryDocumentSnapshot document, List<Order> effectiveOrders) {
        for (Filter filter : filters) {
            Object value = fieldValue(document, filter.field);
            if (value == Values.MISSING || Values.typeOrder(value) != Values.typeOrder(filter.value)) {
                return false;
            }
            int comparison = Values.compare(value, filter.value);
            if ((filter.operator == EQUAL && comparison != 0)
                    || (filter.operator == GREATER_OR_EQUAL && comparison < 0)
                    || (filter.operator == LESS && comparison >= 0)) {
                return false;
            }
        }
        for (Order order : effectiveOrders) {
            if (fieldValue(document, order.field) == Values.MISSING) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(QueryDocumentSnapshot document, String field) {
        if (FieldPath.DOCUMENT_ID.equals(field)) {
            return document.getReference();
        }
        return Values.field(document.fields, field);
    }

    /**
     * Values of the same type order are compared with Values.compare, so orderBy on a list or map
     * field gives no real order among unequal values, unlike Firestore, which orders arrays
     * element by element and maps by their entries.
     */
    private static int compareValues(Object a, Object b) {
        int typeA = Values.typeOrder(a);
        int typeB = Values.typeOrder(b);
        return typeA != typeB ? Integer.compare(typeA, typeB) : Values.compare(a, b);
    }

    private static final class Filter {
        final String field;
        final int operator;
        final Object value;

        Filter(String field, int operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }
}
