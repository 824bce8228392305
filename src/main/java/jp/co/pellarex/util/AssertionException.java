/*
 * Unchecked exception raised when an assertion fails; because it extends RuntimeException,
 * throwing methods need not declare it, and it may carry an optional reason message.
 */
package jp.co.pellarex.util;

//****************************************************************************
//**
//** AssertionException
//**
//**		アサート失敗によって発生するRuntimeExceptionクラス
//****************************************************************************

public class AssertionException extends RuntimeException {

	//--------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------
	
	public AssertionException() {
		super();
	}

	public AssertionException( String reason ) {
		super(reason);
	}
}
