package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BackendServerTest {

	private BackendServer server;

	@Before
	public void start() throws IOException {
		server = new BackendServer(0);
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Sign-in checks the password; the token it hands out lets a workout be logged and read back. */
	@Test
	public void signInLogsAndReadsBackAWorkout() throws IOException {
		String[] refused = call("POST", "/users/sign_in", null, "{\"email\":\"demo@example.com\",\"password\":\"wrong\"}");
		assertEquals("401", refused[0]);
		assertFalse(JSON.parseObject(refused[1]).getBooleanValue("success"));

		JSONObject user = JSON.parseObject(call("POST", "/users/sign_in", null, "{\"email\":\"demo@example.com\",\"password\":\"demo-pass\"}")[1]);
		assertTrue(user.getBooleanValue("success"));
		String token = user.getString("auth_token");
		assertEquals("401", call("GET", "/workouts", null, null)[0]);

		String workout = "{\"workout\":{\"name\":\"Leg day\",\"workout_date\":1700050000,\"blocks_attributes\":[{\"exercises_attributes\":"
				+ "[{\"exercise_id\":5,\"workout_exercise_sets_attributes\":[{\"reps\":10,\"weight\":50},{\"reps\":8,\"weight\":60}]}]}]}}";
		long id = JSON.parseObject(call("POST", "/workouts", token, workout)[1]).getLongValue("id");
		JSONObject read = JSON.parseObject(call("GET", "/workouts/" + id + "?all_fields=true", token, null)[1]);
		assertEquals("Leg day", read.getString("name"));
		assertEquals(980, read.getLongValue("total_weight"));
		JSONObject exercise = read.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(0);
		assertEquals("Squat", exercise.getString("name"));
		assertEquals(2, exercise.getJSONArray("workout_exercise_sets").size());
		assertTrue(call("GET", "/sync?initial=1", token, null)[1].contains("\"workouts\":[" + id + "]"));
	}

	private String[] call(String method, String path, String token, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", "application/json");
		if (token != null) c.setRequestProperty("API-TOKEN", token);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] {String.valueOf(c.getResponseCode()), text};
	}
}
