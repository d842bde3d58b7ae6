package pt.bratevex.utils.common.collections;

import java.util.TreeMap;

/**
 * A map whose String keys are found, replaced and removed whatever their case. A key keeps the
 * case it was first put with. Null keys are not taken.
 */
public class CaseInsensitiveHashMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 4962415532398306512L;

    public CaseInsensitiveHashMap() {

        super(String.CASE_INSENSITIVE_ORDER);
    }
}
