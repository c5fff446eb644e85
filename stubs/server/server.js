// Stand-in for the call server the SDK talks to (the balancer's and media servers' HTTPS config endpoints and
// the socket.io call protocol): GET /domain-config/:roomId, GET /get-config, and the `message` requests and
// notifications of rooms, peers, waiting lists, transports, producers and consumers, kept in memory. No media
// crosses it: transports and consumers are bookkeeping only. Settings come from rooms.json beside this file.
// HTTPS with tls/key.pem and tls/cert.pem (made by setup.sh); port: PORT env, default 443.
'use strict';

const fs = require('fs');
const https = require('https');
const path = require('path');
const { randomBytes, randomInt, randomUUID } = require('crypto');
const { Server } = require('socket.io');

const settingsFile = JSON.parse(fs.readFileSync(path.join(__dirname, 'rooms.json'), 'utf8'));
const rooms = new Map(); // roomId -> {settings, peers: Map(peerId -> peer)}

const routerRtpCapabilities = {
  codecs: [
    { kind: 'audio', mimeType: 'audio/opus', clockRate: 48000, channels: 2 },
    { kind: 'video', mimeType: 'video/VP8', clockRate: 90000 },
    { kind: 'video', mimeType: 'video/H264', clockRate: 90000 },
    { kind: 'video', mimeType: 'video/VP9', clockRate: 90000 },
  ],
  headerExtensions: [],
};

// default, then hosts[Host name without port], then rooms[roomId]
function settingsFor(host, roomId) {
  const { default: defaults, hosts = {}, rooms: roomSettings = {} } = settingsFile;
  const hostName = String(host || '').replace(/:\d+$/, '');
  return { ...defaults, ...hosts[hostName], ...(roomId === undefined ? {} : roomSettings[roomId]) };
}

function configOf(settings) {
  return {
    options: { mobileSettings: { androidAppMinVersion: settings.androidAppMinVersion } },
    iceServers: settings.iceServers || [],
    virtualBackgrounds: settings.virtualBackgrounds || [],
  };
}

function onHttpRequest(req, res) {
  const { pathname } = new URL(req.url, 'https://localhost');
  const domainConfig = pathname.match(/^\/domain-config\/([^/]+)$/);
  let status = 404;
  let body;
  let text;
  if (req.method === 'GET' && (domainConfig || pathname === '/get-config')) {
    const settings = settingsFor(req.headers.host, domainConfig ? domainConfig[1] : undefined);
    if (settings.status) {
      status = settings.status; // answered with an empty body
    } else if (settings.text) {
      status = 200; // answered with this text as it stands, e.g. a proxy's HTML page
      text = settings.text;
    } else {
      status = 200;
      if (!domainConfig) body = configOf(settings);
      else if (settings.domainConfig === false) body = { exists: false };
      else body = { exists: true, domain: settings.domain, token: settings.token, config: configOf(settings) };
    }
  }
  res.writeHead(status, body ? { 'Content-Type': 'application/json' } : {});
  res.end(body ? JSON.stringify(body) : text);
  console.log(`http ${req.method} ${req.headers.host} ${req.url} -> ${status}`);
}

function send(peer, type, data) {
  peer.socket.emit('message', { type, data });
}

const joinedPeers = (room, except) => [...room.peers.values()].filter((p) => p.joined && p !== except);
const moderators = (room) => joinedPeers(room).filter((p) => p.role === 'moderator');
const participants = (room) => joinedPeers(room).filter((p) => p.role !== 'moderator');
const peerInfo = (p) => ({ id: p.id, displayName: p.displayName, device: p.device });
const hex = (bytes) => randomBytes(bytes).toString('hex');

// The first peer that joins or asks to join a room where nobody has a role yet is its moderator.
function roleOf(peer) {
  if (peer.role) return peer.role;
  return [...peer.room.peers.values()].some((p) => p.role) ? 'participant' : 'moderator';
}

function find(map, id, what) {
  const item = map.get(id);
  if (!item) throw new Error(`unknown ${what} ${id}`);
  return item;
}

function joinedPeer(room, peerId) {
  const peer = room.peers.get(peerId);
  if (!peer || !peer.joined) throw new Error(`unknown peer ${peerId}`);
  return peer;
}

function waitingPeer(room, peerId) {
  const peer = room.peers.get(peerId);
  if (!peer || !peer.waiting) throw new Error(`peer ${peerId} is not waiting`);
  return peer;
}

function mustBeJoined(peer) {
  if (!peer.joined) throw new Error('peer not joined');
}

function consume(peer, producer) {
  const consumer = { id: randomUUID(), producerId: producer.id, kind: producer.kind, paused: false };
  peer.consumers.set(consumer.id, consumer);
  send(peer, 'newConsumer', {
    peerId: producer.peerId,
    producerId: producer.id,
    id: consumer.id,
    kind: producer.kind,
    rtpParameters: producer.rtpParameters,
    appData: producer.appData,
    producerPaused: producer.paused,
  });
}

function forEachConsumer(room, producer, action) {
  for (const peer of room.peers.values()) {
    for (const consumer of peer.consumers.values()) {
      if (consumer.producerId === producer.id) action(peer, consumer);
    }
  }
}

function setProducerPaused(peer, producerId, paused) {
  const producer = find(peer.producers, producerId, 'producer');
  producer.paused = paused;
  forEachConsumer(peer.room, producer, (owner, consumer) =>
    send(owner, paused ? 'consumerPaused' : 'consumerResumed', { consumerId: consumer.id, peerId: peer.id }));
}

function closeProducer(peer, producer) {
  peer.producers.delete(producer.id);
  forEachConsumer(peer.room, producer, (owner, consumer) => {
    owner.consumers.delete(consumer.id);
    send(owner, 'consumerClosed', { consumerId: consumer.id, peerId: peer.id });
  });
}

// Takes the peer out of the room (close, removal, disconnect); its socket may stay connected.
function leave(peer) {
  const wasJoined = peer.joined;
  Object.assign(peer, { joined: false, waiting: false, accepted: false });
  peer.producers.forEach((producer) => closeProducer(peer, producer));
  peer.consumers.clear();
  peer.transports.clear();
  if (wasJoined) {
    joinedPeers(peer.room).forEach((p) => send(p, 'peerClosed', { peerId: peer.id, displayName: peer.displayName }));
  }
}

function answerJoinRequest(peer, accepted) {
  Object.assign(peer, { waiting: false, accepted });
  send(peer, accepted ? 'moderatorAcceptedJoinRequest' : 'moderatorRejectedJoinRequest', {});
}

const moderatorOnly = new Set([
  'waitingRoomToggle', 'acceptJoinRequestByModerator', 'acceptAllJoinRequestsByModerator',
  'rejectJoinRequestByModerator', 'acceptedPermissionByModerator', 'rejectPermissionByModerator',
  'disableTrackProducerByModerator', 'allReqTypesToggle', 'disableAllDevices', 'removeUserByModerator',
]);

// Each handler returns the answer (undefined means {}); `after` takes notifications for the asking peer
// that must follow the answer.
const handlers = {
  getRouterRtpCapabilities: () => routerRtpCapabilities,

  checkWaitingRoom: (peer) => ({ waitingRoom: !!peer.room.settings.waitingRoom, role: roleOf(peer) }),

  askModeratorToJoin(peer, { displayName = '' }) {
    if (peer.joined) throw new Error('peer already joined');
    Object.assign(peer, { role: roleOf(peer), waiting: true, displayName });
    moderators(peer.room).forEach((m) => send(m, 'moderatorIsAskedToJoin', { peerId: peer.id, displayName }));
  },

  createWebRtcTransport(peer, { producing, consuming }) {
    const transport = { id: randomUUID(), producing: !!producing, consuming: !!consuming, dtlsParameters: null };
    peer.transports.set(transport.id, transport);
    return {
      id: transport.id,
      iceParameters: { usernameFragment: hex(8), password: hex(16) },
      iceCandidates: [{
        foundation: 'candidate1', priority: 1076302079, ip: '127.0.0.1', address: '127.0.0.1',
        protocol: 'udp', port: randomInt(40000, 50000), type: 'host',
      }],
      dtlsParameters: {
        role: 'auto',
        fingerprints: [{ algorithm: 'sha-256', value: hex(32).toUpperCase().match(/../g).join(':') }],
      },
    };
  },

  connectWebRtcTransport(peer, { transportId, dtlsParameters }) {
    const transport = find(peer.transports, transportId, 'transport');
    if (transport.dtlsParameters) throw new Error(`transport ${transportId} already connected`);
    transport.dtlsParameters = dtlsParameters || {};
  },

  join(peer, { displayName = '', device = null, rtpCapabilities = null }, after) {
    const { room } = peer;
    if (peer.joined) throw new Error('peer already joined');
    const role = roleOf(peer);
    if (room.settings.waitingRoom && role !== 'moderator' && !peer.accepted) throw new Error('accessRoomReject');
    const others = joinedPeers(room);
    Object.assign(peer, { role, joined: true, waiting: false, displayName, device, rtpCapabilities });
    others.forEach((p) => send(p, 'newPeer', peerInfo(peer)));
    after.push(() => {
      send(peer, 'setChatSettings', { parseServerOptions: { serverURL: room.settings.chatServerURL } });
      others.forEach((p) => p.producers.forEach((producer) => consume(peer, producer)));
    });
    const { camAllowed, micAllowed } = room.settings;
    return { peers: others.map(peerInfo), role, camAllowed: !!camAllowed, micAllowed: !!micAllowed };
  },

  produce(peer, { transportId, kind, rtpParameters, appData = {} }) {
    mustBeJoined(peer);
    find(peer.transports, transportId, 'transport');
    if (kind !== 'audio' && kind !== 'video') throw new Error(`invalid kind ${kind}`);
    const producer = { id: randomUUID(), peerId: peer.id, kind, rtpParameters, appData, paused: false };
    peer.producers.set(producer.id, producer);
    joinedPeers(peer.room, peer).forEach((p) => consume(p, producer));
    return { id: producer.id };
  },

  pauseProducer: (peer, { producerId }) => setProducerPaused(peer, producerId, true),
  resumeProducer: (peer, { producerId }) => setProducerPaused(peer, producerId, false),
  closeProducer: (peer, { producerId }) => closeProducer(peer, find(peer.producers, producerId, 'producer')),

  pauseConsumer(peer, { consumerId }) {
    find(peer.consumers, consumerId, 'consumer').paused = true;
  },

  resumeConsumer(peer, { consumerId }) {
    find(peer.consumers, consumerId, 'consumer').paused = false;
  },

  setConsumerPreferredLayers(peer, { consumerId, spatialLayer, temporalLayer }, after) {
    Object.assign(find(peer.consumers, consumerId, 'consumer'), { spatialLayer, temporalLayer });
    after.push(() => send(peer, 'consumerLayersChanged', { consumerId, spatialLayer, temporalLayer }));
  },

  changeDisplayName(peer, { displayName }) {
    if (!displayName) throw new Error('displayName is empty');
    const oldDisplayName = peer.displayName;
    peer.displayName = displayName;
    if (peer.joined) {
      joinedPeers(peer.room, peer).forEach((p) =>
        send(p, 'peerDisplayNameChanged', { peerId: peer.id, displayName, oldDisplayName }));
    }
  },

  close: (peer) => leave(peer),

  askModeratorToEnableTrack(peer, { peerId = peer.id, requestType, displayName = peer.displayName }) {
    moderators(peer.room).forEach((m) => send(m, 'requestToModerator', { peerId, requestType, userName: displayName }));
  },

  waitingRoomToggle(peer, { status }) {
    peer.room.settings.waitingRoom = !!status;
  },

  acceptJoinRequestByModerator: (peer, { peerId }) => answerJoinRequest(waitingPeer(peer.room, peerId), true),
  rejectJoinRequestByModerator: (peer, { peerId }) => answerJoinRequest(waitingPeer(peer.room, peerId), false),

  acceptAllJoinRequestsByModerator(peer) {
    peer.room.peers.forEach((p) => p.waiting && answerJoinRequest(p, true));
  },

  acceptedPermissionByModerator(peer, { peerId, requestType, fromModerator = false }) {
    send(joinedPeer(peer.room, peerId), 'acceptedPermissionFromModerator', { peerId, requestType, fromModerator });
  },

  rejectPermissionByModerator(peer, { peerId, requestType }) {
    send(joinedPeer(peer.room, peerId), 'rejectedPermissionFromModerator', { peerId, requestType });
  },

  disableTrackProducerByModerator(peer, { peerId, kind }) {
    send(joinedPeer(peer.room, peerId), 'disableProducerByModerator', { kind });
  },

  allReqTypesToggle(peer, { kind, status }) {
    const setting = kind === 'audio' ? 'micAllowed' : kind === 'video' ? 'camAllowed' : null;
    if (setting) peer.room.settings[setting] = !!status;
    participants(peer.room).forEach((p) => send(p, 'toggleByModerator', { kind, status: !!status }));
  },

  disableAllDevices(peer, { kind }) {
    participants(peer.room).forEach((p) => send(p, 'disableProducerByModerator', { kind }));
  },

  removeUserByModerator(peer, { peerId }) {
    const target = peer.room.peers.get(peerId);
    if (!target || !(target.joined || target.waiting)) throw new Error(`unknown peer ${peerId}`);
    send(target, 'removedByModerator', {});
    leave(target);
  },
};

function onConnection(socket) {
  const { roomId = '', peerId = '', token } = socket.handshake.query;
  const refuse = (error) => {
    console.log(`socket room=${roomId} peer=${peerId} refused: ${error}`);
    socket.emit('message', { type: 'error', data: { error } });
    socket.disconnect(true);
  };
  if (!/^[A-Za-z0-9_-]{1,64}$/.test(roomId)) return refuse('wrongRoomId');
  if (token === 'invalid') return refuse('wrongAccessToken');
  const previous = rooms.get(roomId)?.peers.get(peerId);
  if (previous?.joined) return refuse('peerAlreadyEntered');
  previous?.socket.disconnect(true);

  let room = rooms.get(roomId);
  if (!room) {
    room = { settings: settingsFor(socket.handshake.headers.host, roomId), peers: new Map() };
    rooms.set(roomId, room);
  }
  const peer = {
    id: peerId, socket, room, role: null, joined: false, waiting: false, accepted: false,
    displayName: '', device: null, transports: new Map(), producers: new Map(), consumers: new Map(),
  };
  room.peers.set(peerId, peer);
  console.log(`socket room=${roomId} peer=${peerId} connected`);

  socket.on('message', (message, ack) => {
    const type = message && message.type;
    const after = [];
    let answer;
    try {
      if (!Object.hasOwn(handlers, type)) throw new Error(`unknown request ${type}`);
      if (moderatorOnly.has(type) && peer.role !== 'moderator') throw new Error('accessDenied');
      answer = handlers[type](peer, (message.data && typeof message.data === 'object') ? message.data : {}, after) || {};
    } catch (e) {
      answer = { error: e.message };
    }
    if (typeof ack === 'function') ack(answer);
    after.forEach((notify) => notify());
    console.log(`socket room=${roomId} peer=${peerId} ${type} -> ${answer.error ? `error ${answer.error}` : 'ok'}`);
  });

  socket.on('disconnect', (reason) => {
    if (room.peers.get(peerId) !== peer) return;
    leave(peer);
    room.peers.delete(peerId);
    if (rooms.get(roomId) === room && room.peers.size === 0) rooms.delete(roomId);
    console.log(`socket room=${roomId} peer=${peerId} disconnected (${reason})`);
  });
}

const tls = path.join(__dirname, 'tls');
const server = https.createServer(
  { key: fs.readFileSync(path.join(tls, 'key.pem')), cert: fs.readFileSync(path.join(tls, 'cert.pem')) },
  onHttpRequest,
);
new Server(server).on('connection', onConnection);
const port = Number(process.env.PORT) || 443;
server.listen(port, () => console.log(`stand-in call server listening on https port ${port}`));
