/*
 * Receives the result of a user-service bind and reports it through shared holders: a failure
 * message goes into outcome.element, a usable binder sets state.element to true, and a live
 * service is handed to bridge.invoke. Every callback counts down the latch, so a thread
 * waiting on it wakes however the binding ends.
 */
package com.synenex.reader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class UserServiceConnection implements ServiceConnection {
   public final Ref.ObjectRef<String> outcome;
   public final Ref.BooleanRef state;
   public final CountDownLatch latch;
   public final Function1 bridge;


   public UserServiceConnection(Ref.ObjectRef<String> outcome, Ref.BooleanRef state, CountDownLatch latch, Function1 bridge) {
      this.outcome = outcome;
      this.state = state;
      this.latch = latch;
      this.bridge = bridge;
   }

   @Override
   public final void onBindingDied(ComponentName name) {
      // A dead binding stores its message but leaves state untouched, so the waiter sees a
      // failure.
      this.outcome.element = "绑定已失效（Shizuku 用户服务进程退出或返回空绑定；常见于应用更新后旧服务缓存失效）";
      this.latch.countDown();
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      Ref.ObjectRef<String> result;
      connected: {
         result = this.outcome;
         // A null binder, or one whose ping returns false or throws, falls through to the
         // empty-binding message below.
         if(binder != null) {
            Object alive;
            try {
               alive = binder.pingBinder();
            } catch (Throwable e) {
               alive = ResultKt.createFailure(e);
            }

            // A failed ping counts as a dead binder.
            if(alive instanceof Result.Failure) {
               alive = Boolean.valueOf(false);
            }

            if(((Boolean)alive).booleanValue()) {
               Function1 callback = this.bridge;

               Object callOutcome;
               try {
                  IUserService service = IUserService.Stub.asInterface(binder);
                  // A null from asInterface skips the callback, but state is still set to true
                  // below.
                  if(service != null) {
                     callback.invoke(service);
                     callOutcome = Unit.INSTANCE;
                  } else {
                     callOutcome = null;
                  }
               } catch (Throwable callFailure) {
                  callOutcome = ResultKt.createFailure(callFailure);
               }

               Throwable t = callOutcome instanceof Result.Failure ? ((Result.Failure) callOutcome).exception : null;
               if(t != null) {
                  String simpleName = t.getClass().getSimpleName();
                  String message = t.getMessage();
                  String detail = message;
                  if(message == null) {
                     detail = "";
                  }

                  // Example: an IllegalStateException with a null message gives the type name
                  // followed by a trailing space.
                  result.element = "调用用户服务失败：" + simpleName + " " + detail;
               }

               // This is set even when the call above failed, so state can report a usable binder
               // while outcome holds an error. The break skips the empty-binding message.
               this.state.element = true;
               break connected;
            }
         }

         result.element = "Shizuku 返回的绑定为空";
      }

      this.latch.countDown();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Disconnection only releases the waiter and records no message.
      this.latch.countDown();
   }
}
