/*
 * Wraps a type descriptor and keeps a list of attribute definitions that belong to it. Code, class
 * and name are read from the wrapped descriptor. The constructor copies in the given attributes
 * and then stamps each one with the descriptor's code. applyVersion later restamps every attribute
 * with another code and a sequence. Equality and hash rest only on the descriptor's code, so two
 * objects of the same concrete class with the same code are equal whatever their attributes.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 物件描述抽象類別.
 *
 */
public abstract class AbstractDefine implements TypeDescriptor {

   /**
    * 建立實例.
    *
    * @param cnuPlug   ID定義
    * @param instances 預設實例
    */
   public AbstractDefine(@NonNull TypeDescriptor cnuPlug,
                         @Nullable Collection<AttributeDefinition> instances) {
      this.cnuPlug = cnuPlug;
      // Attributes must be in the list before initAttributes runs, because that step only stamps
      // what is already there; attributes put in later through setAttributes are not stamped.
      CollectionUtils.addCollectionItems(attributes, instances);

      // attributes 實例化
      this.initAttributes();
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) return true;
      // Comparing getClass means instances of different subclasses are never equal, even when
      // their codes match.
      if (o == null || getClass() != o.getClass()) return false;

      AbstractDefine that = (AbstractDefine) o;
      return this.cnuPlug.getCode().equals(that.cnuPlug.getCode());
   }

   @Override
   public final int hashCode() {
      return this.cnuPlug.getCode().hashCode();
   }

   public final TypeDescriptor getPlug() {
      return cnuPlug;
   }

   @Override
   @NonNull
   public final String getCode() {
      return this.getPlug().getCode();
   }

   @Override
   @NonNull
   public Message2 getNameDesc() {
      return this.getPlug().getNameDesc();
   }

   @Override
   @NonNull
   public final String getClazz() {
      return this.getPlug().getClazz();
   }

   @NonNull
   public final List<AttributeDefinition> getAttributes() {
      // The live list is returned, so anything a caller does to it changes this object's
      // attributes.
      return attributes;
   }

   @Nullable
   public AttributeDefinition findAttribute(@NonNull String codeOrName) {

      // For each attribute the code is tried before the name, and the first match in list order
      // wins; if attribute A's name equals attribute B's code and A comes first, A is returned.
      for (AttributeDefinition instance : this.attributes) {
         if (ObjectUtils.equalsLoosely(instance.getCode(), codeOrName))
            return instance;
         if (ObjectUtils.equalsLoosely(instance.getName(), codeOrName))
            return instance;
      }
      // No match by code or by name gives null.
      return null;
   }

   /**
    * 設定 {@link #getAttributes()}.
    *
    * @param instances 資源型態定義
    * @see AttributeDefinition
    */
   protected final void setAttributes(@NonNull Collection<AttributeDefinition> instances) {
      // The existing list is cleared and refilled in place, so a list already returned by
      // getAttributes sees the new contents; the new attributes are not restamped with a clazz
      // code.
      this.attributes.clear();
      this.attributes.addAll(instances);
   }

   private final TypeDescriptor cnuPlug;
   private final List<AttributeDefinition> attributes = new ArrayList<>();

   //<editor-fold desc="版本控制">

   /**
    * 確認 clazz code.
    * <pre>
    *    執行 attributes 初始化
    * </pre>
    */
   private void initAttributes() {
      String clazzCode = cnuPlug.getCode();

      for (AttributeDefinition attr : getAttributes()) {
         attr.setClazzCode(clazzCode);
      }
   }

   protected final void applyVersion(long sequence, @NonNull String clazzCode) {

      for (AttributeDefinition attr : getAttributes()) {
         attr.setClazzCode(clazzCode);
         // Each attribute gets both the new clazz code and the sequence as the gid of its identify
         // plug, in a single pass.
         attr.getIdentifyPlug().setGid(sequence);
      }
   }
   //</editor-fold>
}
