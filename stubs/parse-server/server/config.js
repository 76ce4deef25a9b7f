// parse-server settings for the app's backend on this machine (the CLI require()s this file).
// The app id, client key and URL match res/values/strings.xml.
const port = Number(process.env.PARSE_PORT || 1337);
const url = `http://127.0.0.1:${port}/parse`;
module.exports = {
  appId: 'quavarelAppId',
  masterKey: process.env.PARSE_MASTER_KEY || 'quavarelMasterKey',
  clientKey: 'quavarelClientKey',
  databaseURI: process.env.PARSE_DB_URI || 'postgres://postgres@127.0.0.1:5433/parse',
  serverURL: url,
  publicServerURL: url,
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  appName: 'QuavaRel',
  cloud: __dirname + '/cloud/main.js',
  emailAdapter: __dirname + '/cloud/log-email-adapter.js',
  // files on disk under <cwd>/files (the default adapter is GridFS, MongoDB only)
  filesAdapter: { module: '@parse/fs-files-adapter' },
  // the location web service's stand-in, at /rel/... on the same port
  middleware: require('./location-service'),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  logLevel: process.env.PARSE_LOG_LEVEL || 'info',
};
