// Cloud functions the app calls (ParseCloud.callFunctionInBackground); each answers a String.
const master = { useMasterKey: true };

// createUser {username, pass, domain: role id, isConnect}: a new user in that domain role.
Parse.Cloud.define('createUser', async req => {
  const { username, pass, domain, isConnect } = req.params;
  const role = await new Parse.Query(Parse.Role).get(domain, master);
  const user = new Parse.User();
  user.set({ username: String(username).toLowerCase(), password: pass, isConnect: !!isConnect });
  await user.signUp(null, master);
  role.getUsers().add(user);
  await role.save(null, master);
  return `Created ${user.getUsername()} in ${role.getName()}`;
});

// joinUser {reqId}: the request's user joins the request's domain role; the request is deleted.
Parse.Cloud.define('joinUser', async req => {
  const request = await new Parse.Query('Request').include('user').include('domain').get(req.params.reqId, master);
  const role = request.get('domain');
  role.getUsers().add(request.get('user'));
  await role.save(null, master);
  await request.destroy(master);
  return `${request.get('user').getUsername()} joined ${role.getName()}`;
});

// SetAdmin {userId, toAdmin}: sets or clears the user's isAdmin.
Parse.Cloud.define('SetAdmin', async req => {
  const user = await new Parse.Query(Parse.User).get(req.params.userId, master);
  user.set('isAdmin', !!req.params.toAdmin);
  await user.save(null, master);
  return `${user.getUsername()} isAdmin ${user.get('isAdmin')}`;
});
