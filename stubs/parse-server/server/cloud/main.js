// Cloud functions the app calls (Parse.Cloud.run).
