/*
 * Tests a thread wrapper that runs one job and hands any exception it throws to an optional
 * callback. joinOrThrow throws unless that callback returns true. Each test calls start and then
 * joinOrThrow, so the job has finished before anything is checked. The last two tests cover
 * hasCause on the wrapper exception, which searches nested causes by type alone or by type and
 * message.
 */
package se.telsatia.breeze.util.thread;

import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketException;

import org.junit.Test;

import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread.ExceptionHandlingThreadException;
import se.telsatia.breeze.util.Holder;

public class ExceptionHandlingThreadTest {
  @Test
  public void shouldCallExceptionCallbackIfJobThrew() {

    // Holder carries the exception from the worker thread's callback back to the test thread,
    // where it is read after the join.
    Holder<Exception> holder = new Holder<>();

    ExceptionHandlingThread exceptionHandlingThread =
        new ExceptionHandlingThread(
            "test",
            () -> {
              throw new RuntimeException("job threw exception");
            },
            e -> {
              holder.setValue(e);
              // Returning true marks the exception as handled, so joinOrThrow below returns
              // normally instead of throwing.
              return true;
            });

    exceptionHandlingThread.start();
    // Waiting here ensures the callback has run before the assertion reads the holder.
    exceptionHandlingThread.joinOrThrow();

    assertThat(
        "exception callback was called", holder.getValue(), notNullValue(Exception.class));
  }

  @Test
  public void shouldThrowOnStopIfJobThrew() {

    ExceptionHandlingThread exceptionHandlingThread =
        new ExceptionHandlingThread(
            "test",
            () -> {
              throw new RuntimeException("job threw exception");
            });

    try {
      exceptionHandlingThread.start();
      exceptionHandlingThread.joinOrThrow();
      // fail throws an AssertionError, which is an Error and not an Exception, so the catch below
      // cannot swallow it when joinOrThrow wrongly returns.
      fail("should throw");
    } catch (Exception e) {
      // Ok
    }
  }

  @Test
  public void shouldThrowOnStopIfJobThrewAndExceptionCallbackDidNotHandleException() {

    ExceptionHandlingThread exceptionHandlingThread =
        new ExceptionHandlingThread(
            "test",
            () -> {
              throw new RuntimeException("job threw exception");
            },
            e -> false);

    // The callback returns false, so the exception counts as unhandled and joinOrThrow must still
    // throw.
    try {
      exceptionHandlingThread.start();
      exceptionHandlingThread.joinOrThrow();
      fail("should throw");
    } catch (Exception e) {
      // Ok
    }
  }

  @Test
  public void shouldNotThrowOnStopIfJobThrewAndExceptionCallbackHandledException() {

    ExceptionHandlingThread exceptionHandlingThread =
        new ExceptionHandlingThread(
            "test",
            () -> {
              throw new RuntimeException("job threw exception");
            },
            e -> true);

    exceptionHandlingThread.start();
    // There is no try/catch, so any exception from joinOrThrow fails the test; a normal return is
    // the pass condition.
    exceptionHandlingThread.joinOrThrow();
  }

  // ------------------------------
  //    ExceptionHandlingThreadException
  // ------------------------------

  @Test
  public void
      exceptionHandlingThreadExceptionShouldFindCauseRecursively() {
    // The chain is wrapper, then RuntimeException, then ArithmeticException, so hasCause must look
    // two levels down rather than only at the direct cause.
    ExceptionHandlingThreadException exceptionHandlingException =
        new ExceptionHandlingThreadException(new RuntimeException(new ArithmeticException("lol")));
    assertThat(
        "ArithmeticException cause is found", exceptionHandlingException.hasCause(ArithmeticException.class));
    assertThat(
        "SocketException cause is not found",
        !exceptionHandlingException.hasCause(SocketException.class));
  }

  @Test
  public void
      exceptionHandlingThreadExceptionShouldFindCauseRecursivelyWithMessageChecking() {
    ExceptionHandlingThreadException exceptionHandlingException =
        new ExceptionHandlingThreadException(
            new RuntimeException(new IOException("Socket Closed")));
    // The two-argument form must match both the type and the message, so the same IOException with
    // message "sddsfaSAS" is not a match.
    assertThat(
        "IOException: 'Socket Closed' cause is found",
        exceptionHandlingException.hasCause(IOException.class, "Socket Closed"));
    assertThat(
        "IOException: 'sddsfaSAS' cause is not found",
        !exceptionHandlingException.hasCause(IOException.class, "sddsfaSAS"));
  }
}
