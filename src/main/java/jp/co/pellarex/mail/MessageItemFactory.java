/*
 * Base for line-fed builders: callers push lines through interpret and then take the built item
 * from getProduct.
 */
package jp.co.pellarex.mail;

/**
 * MessageItemのインスタンス生成の基底クラス(Factoryパターン)。
 */
abstract class MessageItemFactory {

	public MessageItemFactory() {}

	abstract public void interpret( String line) throws MessageFactoryException;

	abstract public MessageItem getProduct();
}
