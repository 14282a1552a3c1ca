// Cloud code of Situo.

// Stand-in for the GCM registration a phone makes: parse-server's push worker only sends to
// installations with a device token, which GCM would give the app.
Parse.Cloud.beforeSave(Parse.Installation, request => {
  const installation = request.object;
  if (!installation.get('deviceToken')) {
    installation.set('deviceToken', 'stand-in-' + installation.get('installationId'));
  }
});

// The users who follow the caller: those whose Seguidores relation holds the caller.
function seguidoresDe(user) {
  return new Parse.Query(Parse.User).equalTo('Seguidores', user).find({ useMasterKey: true });
}

// Sends the app's pushes for the calling user. tipomensaje:
//   11984 periodic report or panic            -> "REPORTE;<caller>" to the users who follow the caller
//   11982 immediate report of the event in mensaje -> "GEOFENCE;<caller>;<name> <mensaje>" to them
//   11983 invitation accepted by the caller    -> "ACEPTAINVITACION;<caller>" to recipientUserId
//   11985 chat message in mensaje              -> "MENSAJE;<caller>;<mensaje>" to recipientUserId
Parse.Cloud.define('enviarPushes', async request => {
  const caller = request.user;
  if (!caller) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'enviarPushes requires a signed-in user');
  }
  const { tipomensaje, mensaje, recipientUserId } = request.params;
  const destinatario = () => [Parse.User.createWithoutData(recipientUserId)];
  let recipients;
  let alert;
  switch (Number(tipomensaje)) {
    case 11984:
      recipients = await seguidoresDe(caller);
      alert = `REPORTE;${caller.id}`;
      break;
    case 11982:
      recipients = await seguidoresDe(caller);
      alert = `GEOFENCE;${caller.id};${caller.get('name')} ${mensaje}`;
      break;
    case 11983:
      recipients = destinatario();
      alert = `ACEPTAINVITACION;${caller.id}`;
      break;
    case 11985:
      recipients = destinatario();
      alert = `MENSAJE;${caller.id};${mensaje}`;
      break;
    default:
      throw new Parse.Error(Parse.Error.SCRIPT_FAILED, `unknown tipomensaje: ${tipomensaje}`);
  }
  if (recipients.length > 0) {
    const installations = new Parse.Query(Parse.Installation).containedIn('user', recipients);
    await Parse.Push.send({ where: installations, data: { alert } }, { useMasterKey: true });
  }
  return 'OK';
});
