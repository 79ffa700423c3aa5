/*
 * Checks how ApiClient recovers from a 401 by refreshing the token. A MockWebServer dispatcher
 * counts and slowly answers each call to the token endpoint. It answers requests that carry the
 * fresh token with an empty list, but only when access is granted, and sends 401 for every other
 * request. start installs that dispatcher, seeds the shared TokenHolder with a stale token and
 * builds the client against the server. The tests then assert how many refreshes happened and
 * which token the holder ended with.
 */
package com.ll100.leaf.core

import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.GradesRequest
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Token
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class ApiClientTest {
    private val server = MockWebServer()
    /**
     * Incremented on the server's dispatcher thread and read on the test thread, hence atomic.
     */
    private val refreshes = AtomicInteger()
    /**
     * The client is given this same holder, so the tests can read the token the client stored
     * after refreshing.
     */
    private val tokenHolder = TokenHolder()

    @After
    fun tearDown() {
        server.shutdown()
    }

    // Every request with the stale token gets a 401 once `parallel` of them have arrived; the
    // refresh answers slowly so that concurrent callers find it still running.
    private fun start(grantsAccess: Boolean, parallel: Int): ApiClient {
        // With parallel = 2, neither stale request is answered until both have arrived, so both
        // fail while no refresh exists yet; if fewer arrive, the wait gives up after two seconds
        // and answers 401 anyway.
        val arrived = CountDownLatch(parallel)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/oauth/token") {
                    refreshes.incrementAndGet()
                    Thread.sleep(300)
                    return MockResponse().setBody("""{"access_token": "fresh", "refresh_token": "r2"}""")
                }
                // With grantsAccess false, even the fresh token falls through to 401, so the retry
                // after the refresh fails too.
                if (grantsAccess && request.getHeader("Authorization") == "Bearer fresh") {
                    return MockResponse().setBody("[]")
                }
                arrived.countDown()
                arrived.await(2, TimeUnit.SECONDS)
                return MockResponse().setResponseCode(401)
            }
        })
        server.start()
        tokenHolder.saveToken(Token().apply { accessToken = "stale"; refreshToken = "r1" })
        // The root URL is passed as the base without its trailing slash.
        return ApiClient(OkHttpClient(), server.url("/").toString().trimEnd('/'), tokenHolder, "test", Properties())
    }

    @Test
    fun concurrentUnauthorizedRequestsShareOneRefresh() {
        val client = start(grantsAccess = true, parallel = 2)
        // Both calls yield empty lists, so the zipped sum is 0 + 0 = 0.
        val total = Observable.zip(
            client.invoke(GradesRequest().buildMultipartBuilder()),
            client.invoke(GradesRequest().buildMultipartBuilder()),
            BiFunction { a: ArrayList<Grade>, b: ArrayList<Grade> -> a.size + b.size }
        ).blockingFirst()

        assertEquals(0, total)
        // Two concurrent 401s must lead to a single refresh.
        assertEquals(1, refreshes.get())
        assertEquals("fresh", tokenHolder.token.accessToken)
    }

    @Test
    fun aRetriedRequestIsNotRefreshedTwice() {
        val client = start(grantsAccess = false, parallel = 1)
        // The first request gets 401, one refresh follows and the retry gets 401 again; the call
        // must end in ClientUnauthorizedException rather than refresh a second time.
        client.invoke(GradesRequest().buildMultipartBuilder()).test()
            .awaitDone(5, TimeUnit.SECONDS)
            .assertError(ClientUnauthorizedException::class.java)
        assertEquals(1, refreshes.get())
    }
}
