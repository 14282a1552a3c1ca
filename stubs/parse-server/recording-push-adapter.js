// Stand-in for GCM push delivery, the server's push adapter: GCM can't be reached here, so each
// push is appended to a log file as one JSON line, {"data": <payload>, "installations": [{
// "installationId", "user" }]}: what would be sent and to whom, for tests and the start example.
const fs = require('fs');

class RecordingPushAdapter {
  constructor(file) {
    this.file = file;
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    const record = {
      data: body.data,
      installations: installations.map(i => ({
        installationId: i.installationId,
        user: i.user && i.user.objectId,
      })),
    };
    fs.appendFileSync(this.file, JSON.stringify(record) + '\n');
    return Promise.resolve(installations.map(i => ({
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
      transmitted: true,
    })));
  }
}

module.exports = RecordingPushAdapter;
