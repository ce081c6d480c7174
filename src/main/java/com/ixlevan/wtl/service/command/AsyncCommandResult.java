package com.ixlevan.wtl.service.command;

/**
 * Result listener of an asynchronous engine command; callers override the callbacks they need.
 */
public class AsyncCommandResult extends AbstractAsyncCommandResult {
}
