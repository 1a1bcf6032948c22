/*
 * Supplies the migration FieldConverter that DataLayerModule.INSTANCE.provideFieldMigration
 * returns, with checkNotNullFromProvides turning a null into an exception. Because nothing is
 * injected, one factory object serves all callers of create.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component;

import com.e1c.g5rt.appengine.core.entity.runtime.migration.fields.FieldConverter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MigrationFieldFactory implements Factory<FieldConverter> {
  @Override
  public FieldConverter get() {
    return createField();
  }

  public FieldConverter createField() {
    return provideField();
  }

  public static MigrationFieldFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FieldConverter provideField() {
    return Preconditions.checkNotNullFromProvides(DataLayerModule.INSTANCE.provideFieldMigration());
  }

  // The JVM runs this holder's initializer once, on first use, so the shared factory is created
  // lazily and thread-safely.
  private static final class InstanceHolder {
    private static final MigrationFieldFactory INSTANCE = new MigrationFieldFactory();
  }
}
