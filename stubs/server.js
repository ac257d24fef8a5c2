// Stand-in for the ElveRio host (the server a session runs on), which does not exist here.
// HTTPS on localhost with the self-signed certificate beside this file; PORT sets the port (8443).
// Sessions live in memory: POST /api/sessions makes one, the participant app joins it over
// Socket.IO and changes its queue through the JSON calls below; covers come from cover.jpg/svg.
const fs = require("fs");
const https = require("https");
const path = require("path");
const crypto = require("crypto");
const { Server } = require("socket.io");

const sessions = new Map();
const file = name => fs.readFileSync(path.join(__dirname, name));
const server = https.createServer({ key: file("localhost.key"), cert: file("localhost.crt") }, handle);
const io = new Server(server);

function send(response, status, type, body) {
  response.writeHead(status, { "Content-Type": type });
  response.end(body);
}
const json = (response, status, value) => send(response, status, "application/json", JSON.stringify(value));
const state = session => ({ id: session.id, nowPlaying: session.nowPlaying, queue: session.queue, participants: [...session.participants.values()] });

function handle(request, response) {
  let text = "";
  request.on("data", chunk => { text += chunk; });
  request.on("end", () => {
    let body;
    try { body = text ? JSON.parse(text) : {}; } catch (error) { return json(response, 400, { error: "INVALID_JSON" }); }
    const url = new URL(request.url, "https://localhost");
    const parts = url.pathname.split("/").slice(1);
    if (request.method === "GET" && /^\/api\/local-media\/[a-fA-F0-9-]{36}\/thumbnail$/.test(url.pathname)) return send(response, 200, "image/jpeg", file("cover.jpg"));
    if (request.method === "POST" && url.pathname === "/api/sessions") {
      const session = { id: crypto.randomUUID(), nowPlaying: null, queue: [], participants: new Map() };
      sessions.set(session.id, session);
      return json(response, 201, state(session));
    }
    if (parts[0] !== "api" || parts[1] !== "sessions") return json(response, 404, { error: "NOT_FOUND" });
    const session = sessions.get(parts[2]);
    if (!session) return json(response, 404, { error: "SESSION_NOT_FOUND" });
    const room = io.to(session.id);
    const route = request.method + " " + parts.slice(3).join("/");
    if (route === "GET ") return json(response, 200, state(session));
    if (request.method === "GET" && /^host-playlist\/folders\/[a-fA-F0-9-]{36}\/cover$/.test(parts.slice(3).join("/"))) return send(response, 200, "image/svg+xml", file("cover.svg"));
    if (route === "POST queue") {
      if (typeof body.title !== "string" || !body.title) return json(response, 400, { error: "TITLE_REQUIRED" });
      const track = { id: crypto.randomUUID(), title: body.title, by: body.by || "" };
      session.queue.push(track);
      room.emit("queue:changed", session.queue);
      room.emit("session:announcement", { text: (track.by || "Someone") + " added " + track.title });
      if (!session.nowPlaying) next(session);
      return json(response, 201, track);
    }
    if (route === "DELETE queue/" + parts[4]) {
      const index = session.queue.findIndex(track => track.id === parts[4]);
      if (index < 0) return json(response, 404, { error: "TRACK_NOT_FOUND" });
      session.queue.splice(index, 1);
      room.emit("queue:changed", session.queue);
      return json(response, 200, state(session));
    }
    if (route === "POST skip") {
      if (!session.nowPlaying) return json(response, 409, { error: "NOTHING_PLAYING" });
      room.emit("queue:skipped", session.nowPlaying);
      next(session);
      return json(response, 200, state(session));
    }
    json(response, 404, { error: "NOT_FOUND" });
  });
}

// Plays the head of the queue, or ends the queue when it is empty.
function next(session) {
  const room = io.to(session.id);
  session.nowPlaying = session.queue.shift() || null;
  room.emit("queue:changed", session.queue);
  if (session.nowPlaying) room.emit("player:now-playing", session.nowPlaying);
  else room.emit("queue:completed", { id: session.id });
}

io.on("connection", socket => {
  let joined = null;
  const status = () => io.to(joined.id).emit("session:status", state(joined));
  socket.on("session:join", (id, participant) => {
    const session = sessions.get(id);
    if (!session) return socket.emit("session:status", { error: "SESSION_NOT_FOUND", id });
    joined = session;
    socket.join(id);
    const entry = { deviceId: String(participant && participant.deviceId || socket.id), name: String(participant && participant.name || ""), state: "active", seen: Date.now() };
    session.participants.set(socket.id, entry);
    io.to(id).emit("participant:joined", entry);
  });
  socket.on("presence:state", value => {
    if (!joined) return;
    joined.participants.get(socket.id).state = String(value);
    status();
  });
  socket.on("presence:heartbeat", () => {
    if (!joined) return;
    joined.participants.get(socket.id).seen = Date.now();
    status();
  });
  socket.on("disconnect", () => { if (joined) { joined.participants.delete(socket.id); status(); } });
});

server.listen(Number(process.env.PORT || 8443), "localhost", () => console.log("ElveRio host stand-in on https://localhost:" + server.address().port));
