/*
 * Declares the data-access operations for SourceEntity rows: listing all or only enabled ones,
 * lookup by id, inserts, updates, toggling, counting and deletion.
 */
package com.synenex.reader;

import java.util.List;

public interface SourceDao {
    List<SourceEntity> all();

    SourceEntity byId(String id);

    List<SourceEntity> enabled();

    void insertAll(List<SourceEntity> sources);

    void insert(SourceEntity source);

    void update(SourceEntity source);

    void setEnabled(String id, boolean enabled);

    int count();

    int deleteCustom(String id);
}
