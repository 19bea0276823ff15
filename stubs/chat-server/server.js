// Stand-in for the chat server, which can't be had here: only the HTTPS API and Socket.IO events
// that the app calls, on https://localhost (port 443, or PORT). Users and chats come from
// data.json; login tokens and messages are kept in memory.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const tokens = new Map(); // token -> user
const messages = new Map(); // chat id -> [{ user_id, message }]

const chatsOf = (user) => data.chats.filter((chat) => chat.members.includes(user.id));
const findChat = (user, chatId) => chatsOf(user).find((chat) => String(chat.id) === String(chatId));
const usernameOf = (id) => data.users.find((user) => user.id === id).username;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function handle(req, res, body) {
  const url = new URL(req.url, 'https://localhost');
  if (req.method === 'POST' && url.pathname === '/api/users/login') {
    let credentials;
    try {
      credentials = JSON.parse(body);
    } catch {
      return send(res, 400, { error: 'Invalid JSON' });
    }
    const user = data.users.find((u) => u.email === credentials.email && u.password === credentials.password);
    if (!user) return send(res, 401, { error: 'Invalid email or password' });
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user);
    return send(res, 200, { token });
  }
  const user = tokens.get((req.headers.authorization || '').replace(/^Bearer /, ''));
  if (!user) return send(res, 401, { error: 'Unauthorized' });
  if (req.method === 'GET' && url.pathname === '/api/users/me') return send(res, 200, { userId: user.id });
  if (req.method === 'GET' && url.pathname === '/api/users') {
    return send(res, 200, data.users.map((u) => ({ id: u.id, username: u.username })));
  }
  if (req.method === 'GET' && url.pathname === '/api/chat/previous') {
    const chats = chatsOf(user).map((chat) => ({
      chat_id: chat.id,
      name: chat.name,
      members: chat.members.map(usernameOf).join(', '),
    }));
    return send(res, 200, { chats });
  }
  if (req.method === 'GET' && url.pathname === '/api/chat/messages') {
    const chat = findChat(user, url.searchParams.get('chatId'));
    if (!chat) return send(res, 404, { error: 'Chat not found' });
    return send(res, 200, { messages: messages.get(chat.id) || [] });
  }
  send(res, 404, { error: 'Not found' });
}

const server = https.createServer(
  {
    key: fs.readFileSync(path.join(__dirname, 'certs/key.pem')),
    cert: fs.readFileSync(path.join(__dirname, 'certs/cert.pem')),
  },
  (req, res) => {
    let body = '';
    req.on('data', (chunk) => (body += chunk));
    req.on('end', () => handle(req, res, body));
  },
);

const io = new Server(server, { path: '/socket.io/' });
io.use((socket, next) => {
  const user = tokens.get(socket.handshake.auth.token);
  if (!user) return next(new Error('Unauthorized'));
  socket.data.user = user;
  next();
});
io.on('connection', (socket) => {
  socket.on('joinChat', (chatId) => {
    const chat = findChat(socket.data.user, chatId);
    if (chat) socket.join(`chat:${chat.id}`);
  });
  socket.on('sendMessage', ({ message, chat_id: chatId, token } = {}) => {
    const user = tokens.get(token);
    const chat = user && findChat(user, chatId);
    if (!chat || !message) return;
    const entry = { user_id: user.id, message };
    if (!messages.has(chat.id)) messages.set(chat.id, []);
    messages.get(chat.id).push(entry);
    io.to(`chat:${chat.id}`).emit('newMessage', { ...entry, chat_id: chat.id });
  });
});

const port = Number(process.env.PORT || 443);
server.listen(port, () => console.log(`Chat server stand-in on https://localhost:${port}`));
