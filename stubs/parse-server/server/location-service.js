// Stand-in for the maker's location web service, which can't be had here. Mounted by config.js
// beside /parse, it answers the two endpoints the app calls from rows this backend stores:
//   GET /rel/account?mongoId=<domain role id>        -> [{AccountId, MongoId, AccountName}]
//     (a domain's account number is kept in class LocationAccount, given on its first lookup)
//   GET /rel/locations?accountId=&beaconId=&limit=   -> the newest LocationLog rows of that beacon,
//     in the shape of the app's LocationResult (Timestamp is the row's createdAt).
const FIELDS = ['Id', 'StationId', 'BeaconName', 'XCoord', 'YCoord', 'BeaconId', 'MapPointer', 'AccountId',
  'BeaconMake', 'BeaconModel', 'Department', 'DeviceType', 'FeetEstimation', 'StationCommonName',
  'GUID', 'UID', 'FK_BeaconDevice', 'FK_StationDevice', 'MapUrl'];
const master = { useMasterKey: true };

async function account(mongoId) {
  const role = await new Parse.Query(Parse.Role).get(mongoId || '', master).catch(() => null);
  if (!role) return [];
  let row = await new Parse.Query('LocationAccount').equalTo('role', role).first(master);
  if (!row) {
    const count = await new Parse.Query('LocationAccount').count(master);
    row = new Parse.Object('LocationAccount');
    row.set({ role, accountId: count + 1 });
    row.setACL(new Parse.ACL());
    await row.save(null, master);
  }
  return [{ AccountId: row.get('accountId'), MongoId: role.id, AccountName: role.getName() }];
}

async function locations(accountId, beaconId, limit) {
  const rows = await new Parse.Query('LocationLog')
    .equalTo('accountId', Number(accountId))
    .equalTo('beaconId', beaconId || '')
    .descending('createdAt')
    .limit(Math.min(Math.max(Number(limit) || 1, 1), 100))
    .find(master);
  return rows.map(row => {
    const result = {};
    for (const key of FIELDS) {
      const value = row.get(key[0].toLowerCase() + key.slice(1));
      result[key] = value === undefined ? null : value;
    }
    result.Timestamp = row.createdAt.toISOString();
    return result;
  });
}

module.exports = async (req, res, next) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const q = url.searchParams;
  let body;
  try {
    if (req.method === 'GET' && url.pathname === '/rel/account') body = await account(q.get('mongoId'));
    else if (req.method === 'GET' && url.pathname === '/rel/locations')
      body = await locations(q.get('accountId'), q.get('beaconId'), q.get('limit'));
    else return next();
  } catch (e) {
    res.statusCode = 500;
    body = { error: e.message };
  }
  res.setHeader('Content-Type', 'application/json');
  res.end(JSON.stringify(body));
};
