// Stand-in of the form platform (kd.bos): written from the plugins' calls, not the real platform.
package kd.bos.service;

/** User service handed to the filter builder. */
public interface IUserService {
}
