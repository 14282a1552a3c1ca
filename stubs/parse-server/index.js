// Parse server stand-in for Situo: the real npm parse-server on PostgreSQL with PostGIS, with the
// app's cloud code (cloud/main.js) and, since GCM can't be reached, a push adapter that records
// each push instead of sending it (recording-push-adapter.js). Started by start.sh.
const path = require('path');
const { ParseServer } = require('parse-server');
const RecordingPushAdapter = require('./recording-push-adapter');

const port = Number(process.env.PORT || 1337);

ParseServer.startApp({
  appId: process.env.APP_ID || 'situo-app-id',
  clientKey: process.env.CLIENT_KEY || 'situo-client-key',
  masterKey: process.env.MASTER_KEY || 'situo-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://situo:situo@127.0.0.1:5432/situo',
  port,
  mountPath: '/parse',
  serverURL: `http://127.0.0.1:${port}/parse`,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  push: { adapter: new RecordingPushAdapter(process.env.PUSH_LOG || path.join(__dirname, 'pushes.log')) },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  // The group screen and the position detail show other users' email, as hosted Parse returned it
  // (with the owner exemption on, parse-server would still hide email)
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
}).catch(err => {
  console.error(err);
  process.exit(1);
});
