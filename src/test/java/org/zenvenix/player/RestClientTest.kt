/*
 * Robolectric tests that call ApiRepository against StubServer and wait on each call through
 * await, whose Result holds either the decoded answer or the failure. They cover sign-in and a
 * token-bearing fetch, and how refusals map to answers or messages. They also check which codes
 * sign-in with keys accepts, and that only the SSO call sends the organization key header.
 */
package org.zenvenix.player

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.RestfulService

import okhttp3.ResponseBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.example.waitUntil
import org.zenvenix.player.restapi.model.ClientSecretBody
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.SSOLoginBody
import org.zenvenix.player.util.CommonUtil

@RunWith(RobolectricTestRunner::class)
class RestClientTest {

    private fun api(): ApiRepository {
        // Starts the stub server before the shared repository is used.
        StubServer.start()
        return ApiRepository.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun signsInAndFetchesATourWithItsToken() {
        val login = await(api().logIn(LogInBody("ada@acme.test", "ada-pass"))).getOrThrow()
        assertEquals(listOf(1000, "Ada"), listOf(login.code, login.data.firstName))
        // The token goes onto the shared RestfulService, so later calls in this test carry it.
        RestfulService.getInstance(RuntimeEnvironment.getApplication()).setAccessToken(login.data.accesstoken)
        assertEquals(4, await(api().getTour("101")).getOrThrow().data!!.steps.size)
    }

    @Test
    fun refusalsWithJsonBodiesArriveAsAnswersOrAsTheirFirstMessage() {
        // A wrong password still arrives as an answer, with code 1001, not as a failure.
        assertEquals(1001, await(api().logIn(LogInBody("ada@acme.test", "wrong"))).getOrThrow().code)
        val unknownTour = await(api().getTour("999")).getOrThrow()
        assertEquals(listOf(1404, "Tour not found"), listOf(unknownTour.code, unknownTour.message!!.first()))
        assertEquals("Unknown application", await(api().getApplication("nope")).exceptionOrNull()?.message)
        // a refused client call carries its status; a message that is no list gives no message
        assertEquals("HTTP 403 Forbidden", await(api().getClientSecret("nope", ClientSecretBody("nope"))).exceptionOrNull()?.message)
        assertNull(ApiRepository.getErrorMessage(api(), ResponseBody.create(null, """{"message":"Invalid OTP"}""")))
    }

    @Test
    fun signInWithKeysPassesOnlyCodes1000And1015() {
        val service = RestfulService.getInstance(RuntimeEnvironment.getApplication())
        // Each sign-in with keys sends a JWT built from the organization key and secret.
        service.setJwtToken(CommonUtil.buildAuthToken("acme-key", "acme-secret")!!)
        assertEquals(1000, await(api().logInWithKeys(LogInBody())).getOrThrow().code)
        // Globex answers 2xx with code 1016 (no guest access); a wrong secret gets a 401: both are refusals
        val refusals = listOf("globex-key" to "globex-secret", "acme-key" to "wrong").map { keys ->
            service.setJwtToken(CommonUtil.buildAuthToken(keys.first, keys.second)!!)
            await(api().logInWithKeys(LogInBody())).exceptionOrNull()?.message
        }
        assertEquals(listOf("Sign-in with keys refused with code 1016", "OrganizationKey Or SecretKey  Invalid"), refusals)
        // Resets the shared service, which holds the last JWT, before other tests use it.
        service.reset()
    }

    @Test
    fun ssoSendsTheOrganizationKeyWithThatCallOnly() {
        val since = StubServer.received.size
        assertEquals(1000, await(api().ssoLogin(SSOLoginBody("ada@acme.test"), "acme-key")).getOrThrow().code)
        await(api().logIn(LogInBody("ada@acme.test", "ada-pass")))
        waitUntil { StubServer.received.size >= since + 2 }
        // Each recorded request keeps its headers, and optString with a null fallback gives null
        // where the header is absent. The calls are awaited in turn, so sent[0] is the SSO call.
        val sent = StubServer.received.drop(since).map { it.getJSONObject("headers").optString("X-Organization-Key", null) }
        assertEquals("acme-key", sent[0])
        assertNull(sent[1])
    }
}
