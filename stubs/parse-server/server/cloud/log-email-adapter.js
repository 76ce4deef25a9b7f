// Email adapter for the backend: logs instead of sending (no mail server here), so password reset succeeds.
module.exports = options => ({
  sendMail: async mail => { console.log('[email] sendMail', JSON.stringify(mail)); },
  sendPasswordResetEmail: async ({ link, appName, user }) => {
    console.log('[email] password reset for', user.get('email'), link);
  },
  sendVerificationEmail: async ({ link, appName, user }) => {
    console.log('[email] verify', user.get('email'), link);
  },
});
