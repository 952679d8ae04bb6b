// Stand-in for the Obvarex site's app API (the real site can't be reached here): TV pairing,
// e-mail codes, device registration, the notification poll and push events, kept in memory.
// The approval page stands in for the site's own sign-in, which is not rebuilt.
// Usage: node stubs/site.js PORT    Operator: POST /admin/notify {device_id?, title, body, url, image, fid, pid, kind}
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8377);
const pairs = {};    // device_code -> {userCode, expiresAt, token}
const codes = {};    // email -> 6-digit code
const devices = {};  // device_id -> {record, queue}
const events = [];

const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
const token = (sub) => b64({alg: 'none', typ: 'JWT'}) + '.' + b64({sub, exp: Math.floor(Date.now() / 1000) + 30 * 86400}) + '.';

function route(req, url, body) {
  const p = url.pathname;
  if (req.method === 'POST' && p === '/api/tv/pair/start') {
    const deviceCode = crypto.randomBytes(16).toString('hex');
    const userCode = crypto.randomBytes(3).toString('hex').toUpperCase();
    pairs[deviceCode] = {userCode, expiresAt: Date.now() + 600_000, token: null};
    return [200, {device_code: deviceCode, user_code: userCode, expires_in: 600,
      qr_url: `http://${req.headers.host}/tv?code=${userCode}`}];
  }
  if (req.method === 'GET' && p === '/tv') {
    const pair = Object.values(pairs).find((x) => x.userCode === url.searchParams.get('code'));
    if (!pair || pair.expiresAt < Date.now()) return [404, 'Unknown or expired code'];
    pair.token = token('tv-' + pair.userCode);
    return [200, 'TV approved: go back to your TV'];
  }
  if (req.method === 'POST' && p === '/api/tv/pair/status') {
    const pair = pairs[body.device_code];
    if (!pair) return [404, {detail: 'Unknown device code'}];
    if (pair.token) return [200, {status: 'approved', access_token: pair.token}];
    return [200, {status: pair.expiresAt < Date.now() ? 'expired' : 'pending'}];
  }
  if (req.method === 'POST' && p === '/api/tv/email/start') {
    if (!String(body.email || '').includes('@')) return [400, {detail: 'Invalid e-mail address'}];
    codes[body.email] = String(crypto.randomInt(1_000_000)).padStart(6, '0');
    console.log(`  code for ${body.email}: ${codes[body.email]} (no mail is sent)`);
    return [200, {ok: true}];
  }
  if (req.method === 'POST' && p === '/api/tv/email/verify') {
    if (!codes[body.email] || codes[body.email] !== body.code) return [400, {detail: 'Wrong code'}];
    delete codes[body.email];
    return [200, {access_token: token(body.email)}];
  }
  if (req.method === 'POST' && p === '/api/app/device/register') {
    devices[body.device_id] = {record: body, queue: devices[body.device_id]?.queue || []};
    return [200, {ok: true}];
  }
  if (req.method === 'GET' && p === '/api/app/notifications/poll') {
    const device = devices[url.searchParams.get('device_id')];
    if (!device) return [200, {register: true}];
    return [200, {notifications: device.queue.splice(0)}];
  }
  if (req.method === 'POST' && p === '/api/push/event') {
    events.push(body);
    return [200, {ok: true}];
  }
  if (req.method === 'POST' && p === '/admin/notify') {
    const {device_id, ...n} = body;
    const targets = device_id ? [devices[device_id]].filter(Boolean) : Object.values(devices);
    targets.forEach((d) => d.queue.push({id: n.fid || crypto.randomInt(100_000), ...n}));
    return [200, {queued: targets.length}];
  }
  return [404, {detail: 'Not found'}];
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (c) => (raw += c));
  req.on('end', () => {
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch { body = {}; }
    const [status, out] = route(req, new URL(req.url, 'http://site'), body);
    console.log(`${req.method} ${req.url} ${raw} -> ${status}`);
    res.writeHead(status, {'Content-Type': typeof out === 'string' ? 'text/plain; charset=utf-8' : 'application/json'});
    res.end(typeof out === 'string' ? out : JSON.stringify(out));
  });
}).listen(port, '127.0.0.1', () => console.log(`stand-in site on http://127.0.0.1:${port}`));
