/*
 * Holds the title, message, style and button list a dialog is built from, replacing a null title,
 * message or style with Message2.NULL or DrawableDescriptor.EMPTY. The nested builder collects the
 * same four values through chained setters that take either resource ids or ready objects. Its
 * build() passes them to the list constructor, which adds the buttons to the new object's own
 * list.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.util.CollectionUtils;

/**
 * dialog 配置项
 */
public class DialogOptions {

	@NonNull
	private Message2 title = Message2.NULL;
	@NonNull
	private Message2 message = Message2.NULL;

	@NonNull
	private DrawableDescriptor style = DrawableDescriptor.EMPTY;

	/**
	 * Starts empty and is filled by the constructor; getButtons returns this same list object, so
	 * changes made through it reach these options.
	 */
	private List<TipAction> buttons = new ArrayList<>();

	/**
	 * Construct a DialogOptions argument-specified object.
	 *
	 * @param title title of dialog
	 * @param message message text
	 * @param style dialog style
	 * @param buttons buttons
	 */
	public DialogOptions(@Nullable Message2 title, @Nullable Message2 message //
			, @Nullable DrawableDescriptor style, @NonNull List<TipAction> buttons) {

		// A null title, message or style falls back to its empty constant, so the getters never
		// return null; a builder given setTitle(null) still yields Message2.NULL here.
		this.title = ((title == null) ? Message2.NULL : title);
		this.message = ((message == null) ? Message2.NULL : message);
		this.style = ((style == null) ? DrawableDescriptor.EMPTY : style);
		// The buttons are added into this object's own ArrayList rather than keeping the caller's
		// list, so a builder or caller can go on changing theirs afterwards.
		CollectionUtils.addCollectionItems(this.buttons, buttons);
	}

	public DialogOptions(@Nullable Message2 title, @Nullable Message2 message //
			, @Nullable DrawableDescriptor style, @NonNull TipAction... buttons) {

		// The varargs form wraps the array with Arrays.asList and reuses the list constructor, so
		// both forms end with the same copied list.
		this(title, message, style, Arrays.asList(buttons));
	}

	@NonNull
	public Message2 getTitle() {
		return this.title;
	}

	@NonNull
	public Message2 getMessage() {
		return this.message;
	}

	@NonNull
	public DrawableDescriptor getStyle() {
		return this.style;
	}

	public List<TipAction> getButtons() {
		return this.buttons;
	}

	/**
	 * 构建对话框配置
	 */
	public static class DialogOptionsBuilder {

		@NonNull
		private Message2 title = Message2.NULL;
		@NonNull
		private Message2 message = Message2.NULL;

		@NonNull
		private DrawableDescriptor style = DrawableDescriptor.EMPTY;

		/**
		 * Accumulates across every addButtons call in call order; each call appends and never
		 * replaces earlier buttons.
		 */
		@NonNull
		private List<TipAction> buttons = new ArrayList<>();

		/**
		 * Construct a DialogOptionsBuilder object.
		 */
		public DialogOptionsBuilder() {
			// 默认值
		}

		/**
		 * 标题
		 *
		 * @param title title
		 * @return DialogOptionsBuilder
		 */
		public DialogOptionsBuilder setTitle(Message2 title) {
			this.title = title;
			return this;
		}

		/**
		 * Resource-id overloads wrap the id with Message2.ofResId and store that instead of a
		 * ready message.
		 */
		public DialogOptionsBuilder setTitle(int titleResId) {
			this.title = Message2.ofResId(titleResId);
			return this;
		}

		/**
		 * 消息
		 *
		 * @param message message
		 * @return DialogOptionsBuilder
		 */
		public DialogOptionsBuilder setMessage(@NonNull Message2 message) {
			this.message = message;
			return this;
		}

		public DialogOptionsBuilder setMessage(int messageResId) {
			this.message = Message2.ofResId(messageResId);
			return this;
		}

		/**
		 * 设置样式.
		 *
		 * @param styleResId styleResId
		 * @return DialogOptionsBuilder
		 */
		public DialogOptionsBuilder setStyle(int styleResId) {
			this.style = DrawableDescriptor.fromResource(styleResId);
			return this;
		}

		/**
		 * 设置样式
		 *
		 * @param style style
		 * @return DialogOptionsBuilder
		 */
		public DialogOptionsBuilder setStyle(@NonNull DrawableDescriptor style) {
			this.style = style;
			return this;
		}

		/**
		 * 添加按钮
		 *
		 * @param buttons buttons
		 * @return DialogOptionsBuilder
		 */
		public DialogOptionsBuilder addButtons(@NonNull TipAction... buttons) {
			CollectionUtils.addArrayItems(this.buttons, buttons);
			return this;
		}

		public DialogOptionsBuilder addButtons(@NonNull List<TipAction> buttons) {
			CollectionUtils.addCollectionItems(this.buttons, buttons);
			return this;
		}

		/**
		 * 构建
		 *
		 * @return DialogOptions
		 */
		public org.melvario.ui.DialogOptions build() {
			// Each build() creates new options from the current values, so one builder can produce
			// several options objects, each holding its own button list.
			return new org.melvario.ui.DialogOptions(this.title, this.message, this.style, this.buttons);
		}
	}
}
