/*
 * Checked exception for connection errors that carries only a message string.
 */
package com.torretor.bmcore.model;

/**
 * 封装连接异常类
 * 
 */
public class BMClientException extends Exception {

	public BMClientException(String message) {
		super(message);
	}

}
