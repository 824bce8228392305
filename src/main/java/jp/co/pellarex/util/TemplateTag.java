/*
 * Immutable pair of a template tag and its replacement value, both returned unchanged by the
 * getters.
 */
package jp.co.pellarex.util;

/**
 * テンプレートの置換タグと値（値が null ならタグを削除）
 */
final class TemplateTag {

	private String _tag;
	private String _value;

	TemplateTag(String tag, String value) {
		_tag = tag;
		_value = value;
	}

	String getTag() {
		return _tag;
	}

	String getValue() {
		return _value;
	}
}
