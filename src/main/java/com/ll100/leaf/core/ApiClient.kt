/*
 * Sends API requests through OkHttp and returns parsed results as RxJava observables. invoke sends
 * plain requests once and parses them. AuthorizedRequest ones that get a 401 wait for a token
 * refresh and are sent one more time. execute adds token or client-credential headers and the
 * User-Agent on an io thread. Refreshes are shared through cachedToken under lock, so concurrent
 * 401s join one refresh call.
 */
package com.ll100.leaf.core

import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.client.AuthorizedRequest
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.Endpoint
import com.ll100.leaf.client.RefreshTokenRequest
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.Token
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.Properties
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ApiClient(
  val client: OkHttpClient,
  val baseUrl: String,
  val tokenHolder: TokenHolder,
  val userAgent: String,
  val config: Properties
) {

  /**
   * Holds the refresh in progress; null means none is running, so the next 401 starts a new one.
   */
  private var cachedToken: Observable<Token>? = null
  private val lock = ReentrantLock()

  fun clearLogin() {
    lock.withLock {
      cachedToken = null
    }
  }

  fun <T> invoke(request: ApiRequest<out T>): Observable<T> {
    return when (request) {
      is AuthorizedRequest -> executeWithRetry(request)
      else -> executeMapped(request)
    }
  }

  private fun <T> executeMapped(request: ApiRequest<out T>): Observable<T> {
    return execute(request).map {
      request.parse(it)
    }
  }

  /**
   * The retry goes through executeMapped, so a second 401 is parsed rather than retried again.
   */
  private fun <T> executeWithRetry(request: ApiRequest<out T>): Observable<T> {
    return execute(request).flatMap {
      when (it.code()) {
        // On 401 the token is refreshed and the request is sent again
        401 -> loginWithLock().flatMap {
          executeMapped(request)
        }
        else -> Observable.just(it).map {
          request.parse(it)
        }
      }
    }
  }

  private fun <T> execute(request: ApiRequest<out T>): Observable<Response> {
    return Observable.fromCallable {
      if (request is AuthorizedRequest) {
        // Read inside the callable, so a request sent after a refresh uses the token that
        // refreshToken saved.
        val token = tokenHolder.token
        if (token.accessToken != null) {
          request.setHeader("Authorization", token.httpAuthorizationHeader())
        }
      }

      if (request is Endpoint) {
        val auth = Credentials.basic(config.getProperty("CLIENT_ID"), config.getProperty("CLIENT_SECRET"))
        request.setHeader("Authorization", auth)
      }

      request.setHeader("User-Agent", userAgent)
      client.newCall(request.buildRequest(baseUrl)).execute()
    }.subscribeOn(Schedulers.io()).take(1)
  }

  private fun loginWithLock(): Observable<Token> {
    lock.withLock {
      if (cachedToken == null) {
        // replay(1).refCount() lets every caller waiting on one refresh share a single call and
        // its token; doOnTerminate clears the cache so a later 401 starts a new refresh instead of
        // replaying this one.
        cachedToken = refreshToken()
            .subscribeOn(Schedulers.io())
            .take(1)
            .doOnTerminate(Action { clearLogin() })
            .replay(1)
            .refCount()
      }
      return cachedToken!!
    }
  }

  private fun refreshToken(): Observable<Token> {
    val request: RefreshTokenRequest
    val token = tokenHolder.token
    // Without a usable refresh token no request is made, and the caller gets
    // ClientUnauthorizedException.
    if (token.refreshToken == null || token.refreshToken!!.isEmpty()) {
      return Observable.error<Token>(ClientUnauthorizedException("客户端认证失败, 请重新登陆."))
    } else {
      request = RefreshTokenRequest()
      request.buildMultipartBuilder().withToken(token)
      return invoke(request).doOnNext(Consumer<Token> {
        tokenHolder.saveToken(it)
      })
    }
  }
}
