/*
 * Factory given to the database's lazy DAO holders: index 0 builds the source DAO, 1 the article
 * DAO, and any other index the usage DAO.
 */
package com.synenex.reader;

public final class DaoProvider implements kotlin.jvm.functions.Function0 {
    public final int index;
    public final SynenexDatabase_Impl impl;

    public DaoProvider(SynenexDatabase_Impl impl, int index) {
        this.index = index;
        this.impl = impl;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0: return SynenexDatabase_Impl.createSourceDao(impl);
            case 1: return SynenexDatabase_Impl.createArticleDao(impl);
            default: return SynenexDatabase_Impl.createUsageDao(impl);
        }
    }
}
