// Stand-in servers for local runs of the app, in one Node process on 127.0.0.1:
// - /parse: the real parse-server (installations, Log, LoggingActivation) on PostgreSQL, with its
//   LiveQuery server for LoggingActivation on the same HTTP server;
// - /: a stand-in for the fleet REST API of the app's fleet service, doing the work on the seed
//   data in seed.json (kept in memory, events logged). SMS and e-mail are printed to stdout.
// package.json pins `router` to 2.2.0: parse-server's batch route (Log uploads) reads
// Layer.params, which router 2.3 no longer sets.
const crypto = require('crypto');
const http = require('http');
const path = require('path');
const express = require('express');
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // no ./logs files; the log goes to stdout
const { ParseServer } = require('parse-server');

const PORT = Number(process.env.PORT || 1337);
const PARSE_URL = `http://127.0.0.1:${PORT}/parse`;
const PARSE = {
  appId: 'smartphonelocator',
  clientKey: 'smartphonelocator-client-key',
  masterKey: 'smartphonelocator-master-key',
};
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/smartphonelocator';
const CONFIG_FILE = process.env.REMOTE_CONFIG || path.join(__dirname, '..', 'remote-config.json');

const config = require(CONFIG_FILE);
const db = require('./seed.json');
const tokens = new Set();

const digits = (s) => String(s || '').replace(/\D/g, '');
const deviceByPhone = (p) => db.devices.find((d) => digits(d.phoneNumber) === digits(p));
const deviceById = (id) => db.devices.find((d) => d.deviceId === id);
const deviceByImei = (imei) => db.devices.find((d) => d.imei === imei);
const clientById = (id) => db.clients.find((c) => c.id === id);
const newToken = () => { const t = crypto.randomBytes(24).toString('hex'); tokens.add(t); return t; };
const wildcard = (q) => new RegExp('^' + String(q || '*').split('*')
  .map((s) => s.replace(/[.+?^${}()|[\]\\]/g, '\\$&')).join('.*') + '$', 'i');
const page = (list, req) => {
  const size = Number(req.query.pageSize) || 10, p = Number(req.query.page) || 0;
  return { total: list.length, items: list.slice(p * size, p * size + size) };
};
const vehicleOut = (v) => ({ id: v.id, plate: v.plate, model: v.model, color1: v.color1 });
const metres = (lat1, lng1, lat2, lng2) => {
  const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
};

// Parse REST with the master key, for the server's own writes.
async function parseRest(method, urlPath, body) {
  const res = await fetch(PARSE_URL + urlPath, {
    method,
    headers: { 'X-Parse-Application-Id': PARSE.appId, 'X-Parse-Master-Key': PARSE.masterKey, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  });
  return { status: res.status, body: await res.json().catch(() => null) };
}

// A new 4-digit code for the phone, written into its Parse installation and sent by "SMS".
async function sendCode(phoneNumber, objectId) {
  const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  const r = await parseRest('PUT', `/classes/_Installation/${encodeURIComponent(objectId)}`,
    { activationCode: code, phoneNumber });
  if (r.status !== 200) return r.status === 404 ? 404 : 500;
  console.log(`[SMS to ${phoneNumber}] Your activation code is ${code}`);
  return 200;
}

function recordEvent(type) {
  return (req, res) => {
    if (!deviceByImei(req.params.imei)) return res.sendStatus(404);
    const event = { at: new Date().toISOString(), imei: req.params.imei, type, geofenceId: req.params.geofenceId, payload: req.body };
    console.log('[event]', JSON.stringify(event));
    res.sendStatus(200);
  };
}

const app = express();
app.use((req, res, next) => { console.log(`${req.method} ${req.originalUrl}`); next(); });

const api = express.Router();
api.use(express.json());

api.post('/auth/token', (req, res) => {
  const { username, password, realm } = req.body || {};
  if (username !== config.smartphonelocator_api_name || password !== config.smartphonelocator_api_password ||
      realm !== config.smartphonelocator_product_realm_model) return res.sendStatus(401);
  res.json({ accessToken: newToken() });
});

api.post('/auth/refreshtoken', (req, res) => {
  const old = (req.body || {}).expiredAccessToken;
  if (!tokens.delete(old)) return res.sendStatus(401);
  res.json({ accessToken: newToken() });
});

api.use((req, res, next) => {
  const m = /^bearer\s+(\S+)$/i.exec(req.get('authorization') || '');
  if (!m || !tokens.has(m[1])) return res.sendStatus(401);
  next();
});

api.get('/countries', (req, res) => res.json({ total: db.countries.length, items: db.countries }));

api.get('/smartphone-locators/:phone', (req, res) => {
  const d = deviceByPhone(req.params.phone);
  if (!d) return res.sendStatus(404);
  res.json({ imei: d.imei, rootUserId: d.rootUserId, clientId: d.clientId, deviceId: d.deviceId, gpsUnitId: d.gpsUnitId });
});

api.post('/smartphone-locators/:phone/activation-codes', async (req, res) => {
  const objectId = (req.body || {}).objectId;
  if (!deviceByPhone(req.params.phone)) return res.sendStatus(404);
  if (!objectId) return res.sendStatus(400);
  res.sendStatus(await sendCode(req.params.phone, objectId));
});

api.post('/smartphone-locators/:phone/activation-codes/:objectId', async (req, res) => {
  if (!deviceByPhone(req.params.phone)) return res.sendStatus(404);
  res.sendStatus(await sendCode(req.params.phone, req.params.objectId));
});

api.patch('/smartphone-locators/:phone/activation-codes/:objectId', async (req, res) => {
  const { phone, objectId } = req.params;
  if (!deviceByPhone(phone)) return res.sendStatus(404);
  const r = await parseRest('PUT', `/classes/_Installation/${encodeURIComponent(objectId)}`, { activationCode: '' });
  res.sendStatus(r.status === 200 ? 200 : 404);
});

api.post('/smartphone-locators/:phone/activation-codes/:objectId/email', (req, res) => {
  const d = deviceByPhone(req.params.phone);
  if (!d) return res.sendStatus(404);
  console.log(`[e-mail to fleet support] Activation help requested for phone ${req.params.phone} ` +
    `(IMEI ${d.imei}, client ${d.clientId}, installation ${req.params.objectId})`);
  res.sendStatus(200);
});

api.get('/users/:id/subdomain', (req, res) => {
  const c = db.clients.find((x) => x.rootUserId === req.params.id);
  if (!c) return res.sendStatus(404);
  res.json(c.subdomain);
});

api.get('/gps-units/:imei/owner', (req, res) => {
  const d = deviceByImei(req.params.imei), c = d && clientById(d.clientId);
  if (!c) return res.sendStatus(404);
  res.json({ id: c.id, firstName: c.firstName, lastName: c.lastName });
});

api.post('/:subdomain/clients/:id/automotors/search', (req, res) => {
  const c = clientById(req.params.id);
  if (!c || c.subdomain.name !== req.params.subdomain) return res.sendStatus(404);
  const qs = (req.body || {}).query_string || {};
  const fields = qs.fields && qs.fields.length ? qs.fields : ['plate'];
  const re = wildcard(qs.query);
  res.json(page(db.vehicles.filter((v) => v.clientId === c.id && fields.some((f) => re.test(String(v[f] ?? '')))).map(vehicleOut), req));
});

api.post('/smartphone-locators/:id/pairing', (req, res) => {
  const d = deviceById(req.params.id);
  const v = d && db.vehicles.find((x) => x.id === (req.body || {}).automotorId && x.clientId === d.clientId);
  if (!v) return res.sendStatus(404);
  d.linkedAutomotorId = v.id;
  console.log(`[pairing] device ${d.deviceId} linked to ${v.plate}`);
  res.sendStatus(200);
});

api.post('/smartphone-locators/:id/unpairing', (req, res) => {
  const d = deviceById(req.params.id);
  if (!d || !d.linkedAutomotorId || d.linkedAutomotorId !== (req.body || {}).automotorId) return res.sendStatus(404);
  d.linkedAutomotorId = null;
  console.log(`[pairing] device ${d.deviceId} unlinked`);
  res.sendStatus(200);
});

api.post('/smartphone-locators/:id/trip-pairing', (req, res) => {
  const d = deviceById(req.params.id), plate = (req.body || {}).plate;
  if (!d) return res.sendStatus(404);
  if (!plate) return res.sendStatus(400);
  const v = db.vehicles.find((x) => x.clientId === d.clientId && x.plate.toUpperCase() === String(plate).trim().toUpperCase());
  if (!v) return res.sendStatus(404);
  d.tripAutomotorId = v.id;
  console.log(`[trip-pairing] device ${d.deviceId} linked to ${v.plate}`);
  res.sendStatus(200);
});

api.get('/smartphone-locators/:id/linked-automotor', (req, res) => {
  const d = deviceById(req.params.id);
  const v = d && db.vehicles.find((x) => x.id === d.linkedAutomotorId);
  if (!v) return res.sendStatus(404);
  res.json(vehicleOut(v));
});

api.get('/clients/:id/geopoints-ordered-by-proximity', (req, res) => {
  if (!clientById(req.params.id)) return res.sendStatus(409);
  const lat = Number(req.query.latitude) || 0, lng = Number(req.query.longitude) || 0;
  const re = wildcard(req.query.query);
  const list = db.geopoints.filter((g) => g.clientId === req.params.id && re.test(g.name))
    .map((g) => ({ id: g.id, name: g.name, centroidLat: g.centroidLat, centroidLng: g.centroidLng, address: g.address,
      relativeDistance: Math.round(metres(lat, lng, g.centroidLat, g.centroidLng) * 10) / 10 }))
    .sort((a, b) => a.relativeDistance - b.relativeDistance);
  res.json(page(list, req));
});

api.post('/smartphone-locators/:imei/location', recordEvent('location'));
api.post('/smartphone-locators/:imei/checkin/:geofenceId', recordEvent('checkin'));
api.post('/smartphone-locators/:imei/ignition-on', recordEvent('ignition-on'));
api.post('/smartphone-locators/:imei/ignition-off', recordEvent('ignition-off'));
api.post('/smartphone-locators/:imei/harsh-acceleration', recordEvent('harsh-acceleration'));
api.post('/smartphone-locators/:imei/harsh-braking', recordEvent('harsh-braking'));
api.post('/smartphone-locators/:imei/sos', recordEvent('sos'));
api.post('/smartphone-locators/:imei/geopoint-creation-request', recordEvent('geopoint-creation-request'));

// Classes and fields the app uses; clients may not create classes on parse-server.
const SCHEMAS = {
  _Installation: { active: 'Boolean', activationCode: 'String', phoneNumber: 'String', UUID: 'String' },
  Log: { entryTimeAsEpoch: 'Number', entryTime: 'Date', expireAt: 'Date', imei: 'String', tag: 'String',
    message: 'String', detectedActivityAsString: 'String' },
  LoggingActivation: { imei: 'String' },
};

async function main() {
  const parse = new ParseServer({
    databaseURI: DATABASE_URI,
    appId: PARSE.appId,
    clientKey: PARSE.clientKey,
    masterKey: PARSE.masterKey,
    serverURL: PARSE_URL,
    liveQuery: { classNames: ['LoggingActivation'] },
    logLevel: 'error',
  });
  await parse.start();
  app.use('/parse', parse.app);
  app.use('/', api);

  const server = http.createServer(app);
  await new Promise((resolve) => server.listen(PORT, '127.0.0.1', resolve));
  await ParseServer.createLiveQueryServer(server);

  const all = (await parseRest('GET', '/schemas')).body.results;
  for (const [className, types] of Object.entries(SCHEMAS)) {
    const have = (all.find((x) => x.className === className) || {}).fields;
    const fields = {};
    for (const [name, type] of Object.entries(types)) if (!have || !have[name]) fields[name] = { type };
    if (Object.keys(fields).length) await parseRest(have ? 'PUT' : 'POST', `/schemas/${className}`, { className, fields });
  }
  console.log(`fleet API stand-in on http://127.0.0.1:${PORT}/, parse-server on ${PARSE_URL} (LiveQuery ws://127.0.0.1:${PORT}/parse)`);
}

main().catch((e) => { console.error(e); process.exit(1); });
